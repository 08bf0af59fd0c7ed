/*
 * Hosts an in-app web browser as a Compose screen: a collapsible chrome (address field, navigation
 * row, saved-pages grid) sits above a WebView that takes the rest of the height. Page state flows
 * from WebView callbacks into Compose state (url, title, history flags, chrome visibility), and
 * scroll readings from both the native view and an injected page script meet in one shared
 * IntArray that note turns into show/hide decisions. Pages reach the host through a JavaScript
 * provider: each `request` carries an id, the host gets it via onRequest with the sender's origin,
 * and later answers by calling deliverToPage with that same id. When the WebView lacks
 * message-listener or document-start support, a legacy bridge and the Dapp client classes take
 * over instead of the anonymous clients.
 */
package app.jalvenex.aura

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONObject

/**
 * Provider injected at document start: exposes `window.aura` (and `window.ethereum`
 * when it is free), forwards each `request` to `AuraBridge` and settles the
 * returned Promise when `__auraDeliver` is called with the same id.
 */
private const val AURA_BOOT = """
(function(){
  if (window.__auraInstalled) return;
  window.__auraInstalled = true;
  var pending = {};
  window.__auraDeliver = function(id, ok, payload) {
    var p = pending[id];
    if (!p) return;
    delete pending[id];
    if (ok) {
      try { p.resolve(JSON.parse(payload)); }
      catch (e) { p.resolve(payload); }
    } else {
      p.reject(new Error(String(payload)));
    }
  };
  var n = 0;
  var provider = {
    isAura: true,
    request: function(args) {
      var id = "r" + (++n);
      var method = args && args.method ? String(args.method) : "";
      var params = JSON.stringify((args && args.params) || []);
      return new Promise(function(resolve, reject) {
        pending[id] = { resolve: resolve, reject: reject };
        AuraBridge.postMessage(JSON.stringify({ id: id, method: method, params: params }));
      });
    },
    on: function() { return provider; },
    removeListener: function() { return provider; }
  };
  try {
    Object.defineProperty(window, "aura", { value: provider, configurable: true });
  } catch (e) {
    window.aura = provider;
  }
  if (!window.ethereum) window.ethereum = provider;
  else {
    var bag = window.ethereum;
    if (!bag.providers) bag.providers = [bag];
    if (bag.providers.indexOf(provider) < 0) bag.providers.push(provider);
  }
  window.dispatchEvent(new Event("aura#initialized"));
})();
"""

/** Scroll watcher injected into every page: reports the position up to the native side. */
private const val SCROLL_BOOT = """
(function(){
  if (window.__cigoScroll) return;
  window.__cigoScroll = true;
  var last = -1;
  function tick() {
    var y = window.scrollY || document.documentElement.scrollTop || 0;
    if (y === last) return;
    last = y;
    try { AuraChrome.report(y); } catch (e) {}
  }
  window.addEventListener('scroll', tick, true);
})();
"""

/**
 * Delivers a result (or an error) back to the page, resolving or rejecting the
 * pending `request` Promise with that exact id through `__auraDeliver`.
 */
fun deliverToPage(view: WebView?, id: String, resultJson: String?, error: String?) {
    // With no view the call does nothing and no script is run.
    val web = view ?: return
    // Every argument goes through JSONObject.quote, so it reaches the script as an escaped
    // JavaScript string literal. The result JSON is also sent as a string; `__auraDeliver` runs
    // JSON.parse on it and falls back to the raw text when parsing fails, and a null result
    // becomes the text "null", which parses to null. An error wins when both are given, e.g. id
    // "r3" and error "denied" yield `window.__auraDeliver("r3", false, "denied");`.
    val script = if (error != null) {
        "window.__auraDeliver(${JSONObject.quote(id)}, false, ${JSONObject.quote(error)});"
    } else {
        "window.__auraDeliver(${JSONObject.quote(id)}, true, " +
            "${JSONObject.quote(resultJson ?: "null")});"
    }
    // post queues the evaluation on the view's own thread, so callers may deliver from any thread;
    // evaluateJavascript must run on the thread the WebView lives on.
    web.post { web.evaluateJavascript(script, null) }
}

/**
 * The browser of the DApp "window".
 *
 * - **Dynamic chrome.** Scroll positions from the [WebView] and from the page
 *   (through `AuraChrome`) go through [note]: scrolling down hides the chrome,
 *   scrolling up or reaching the top shows it again.
 * - **Injected Web3.** A web message listener + [AURA_BOOT] expose `window.aura` and
 *   `window.ethereum` to JavaScript on every page. Each `request` from the main frame
 *   is forwarded to [onRequest] together with its origin; the answer comes back through
 *   `__auraDeliver(id,…)`, which settles the Promise that called `request`.
 */
@Composable
fun DappBrowser(
    modifier: Modifier = Modifier,
    initialUrl: String,
    /** When true, the page stays loaded but is not shown. */
    hidden: Boolean = false,
    favorites: List<Favorite>,
    onBack: () -> Unit,
    onToggleFavorite: (url: String, title: String) -> Unit,
    onRequest: (id: String, method: String, params: String, origin: String) -> Unit,
    onCapturePermission: (PermissionRequest) -> Unit,
    onGeolocation: (origin: String?, callback: GeolocationPermissions.Callback?) -> Unit,
    onPickFile: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Unit,
    /** Receives the live [WebView] once it is created. */
    onView: (WebView) -> Unit,
    /** Called when the test-balance button is tapped. */
    onFaucet: () -> Unit,
) {
    // Several values are kept both as a state holder and as a delegated var: the vars serve this
    // composable and its anonymous clients, and the holders themselves go to DappWebViewClient and
    // DappChromeClient on the legacy path, so both write the same state. url is the field text and
    // can differ from the loaded page while the user types.
    val urlState = remember { mutableStateOf(initialUrl) }
    var url by urlState
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    // Set once at the end of the AndroidView factory; it is null during the first composition,
    // which is why every use goes through `?.`.
    var web by remember { mutableStateOf<WebView?>(null) }
    // Both flags are refreshed from the view's history in doUpdateVisitedHistory and only enable
    // or disable the arrow buttons.
    val canBackState = remember { mutableStateOf(false) }
    var canBack by canBackState
    val canFwdState = remember { mutableStateOf(false) }
    var canFwd by canFwdState
    // True while the address field holds focus; it stops page callbacks from overwriting the typed
    // text and makes note keep the chrome on screen.
    val focusedState = remember { mutableStateOf(false) }
    var focused by focusedState
    // Starts visible; note toggles it, while go, page start and field focus force it back to true.
    val chromeState = remember { mutableStateOf(true) }
    var chromeVisible by chromeState
    // Used only by submit to drop focus and hide the keyboard; the keyboard controller may be
    // null, hence the safe call there.
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    /** Navigates to the target, prefixing https:// when it does not start with http, and shows the chrome. */
    fun go(target: String) {
        val full = if (target.startsWith("http")) target else "https://$target"
        url = full
        chromeVisible = true
        // Before the factory has run, web is null, so only the field text changes; the factory
        // then loads initialUrl on its own.
        web?.loadUrl(full)
    }

    /** Submit: load, dismiss the keyboard, and ensure the pill appears to see the load. */
    fun submit() {
        // A blank field does nothing. Focus is cleared after navigating so onFocusChanged sets
        // focused to false, which lets later page callbacks write the real URL back into the
        // field.
        if (url.isBlank()) return
        go(url)
        focus.clearFocus()
        keyboard?.hide()
    }

    // Host navigation: loads the new initial URL when it differs from the current one.
    LaunchedEffect(initialUrl) {
        // Keyed on initialUrl, so it reruns only when the host passes a new value. On first
        // composition url already equals initialUrl and the factory performs the first load; if
        // the field already holds the new value, nothing reloads.
        if (url != initialUrl) go(initialUrl)
    }

    // Prefers the URL the WebView actually shows and falls back to the field text before the view
    // exists. web?.url is not Compose state, so it is only re-read when something else, such as
    // url or title, causes recomposition.
    val currentPage = web?.url ?: url
    // saved drives the bookmark icon's tint and label and whether the Save tile appears; matching
    // goes through samePage, so case, surrounding blanks and trailing slashes do not matter.
    val saved = favorites.any { it.url.samePage(currentPage) }

    // Chrome on top, live page below; when hidden, the chrome takes no space.
    Column(modifier.fillMaxSize()) {
        // Hiding shrinks the whole chrome vertically, and the WebView below, weighted 1f, grows
        // into the freed height.
        AnimatedVisibility(
            visible = chromeVisible,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                // ── Row 1: Small fixed back button + URL input ─────
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // This button calls the host's onBack to leave the browser; page history is
                    // walked by the arrow buttons in the second row.
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onBack),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            "Volver",
                            tint = CiGo.onSurface,
                        )
                    }

                    // weight(1f) gives the pill all the row width left after the fixed 40dp back
                    // button.
                    Row(
                        Modifier
                            .weight(1f)
                            .height(42.dp)
                            .clip(RoundedCornerShape(21.dp))
                            .background(CiGo.surfaceHigh)
                            .padding(start = 14.dp, end = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Editing only changes url; nothing loads until the IME Go action calls
                        // submit.
                        BasicTextField(
                            value = url,
                            onValueChange = { url = it },
                            singleLine = true,
                            textStyle = TextStyle(
                                color = CiGo.onSurface,
                                fontSize = 15.sp,
                            ),
                            cursorBrush = SolidColor(CiGo.primary),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Uri,
                                imeAction = ImeAction.Go,
                            ),
                            keyboardActions = KeyboardActions(
                                onGo = { submit() },
                            ),
                            modifier = Modifier
                                .weight(1f)
                                .onFocusChanged { f ->
                                    focused = f.isFocused
                                    // Focusing the field keeps the chrome visible.
                                    if (f.isFocused) chromeVisible = true
                                },
                            decorationBox = { inner ->
                                Box(contentAlignment = Alignment.TopStart) {
                                    // The placeholder shows only for an empty field; inner() is
                                    // drawn after it so the text and cursor sit on top.
                                    if (url.isEmpty()) {
                                        Text(
                                            "Dirección",
                                            color = CiGo.onSurfaceVariant,
                                            fontSize = 15.sp,
                                        )
                                    }
                                    inner()
                                }
                            },
                        )
                        // Clears the address; does not navigate or touch the WebView.
                        if (focused && url.isNotEmpty()) {
                            Box(
                                Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .clickable { url = "" },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Filled.Close,
                                    "Borrar",
                                    tint = CiGo.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }

                // ── Row 2: Navigation, test balance and bookmark ──
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Back and forward walk the WebView's own history and are enabled from canBack
                    // and canFwd.
                    WebNav(
                        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        "Atrás",
                        canBack,
                    ) { web?.goBack() }
                    WebNav(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        "Adelante",
                        canFwd,
                    ) { web?.goForward() }
                    // Reload is always enabled; before the view exists the call does nothing.
                    WebNav(Icons.Filled.Refresh, "Recargar", true) {
                        web?.reload()
                    }
                    // The spacer pushes the test-balance label and the bookmark button to the end
                    // of the row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        "Saldo de prueba",
                        color = CiGo.primary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(onClick = onFaucet)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    )
                    // Bookmark toggle for the current page.
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .clickable {
                                // A page that has not reported a title is saved under its URL. The
                                // same callback serves adding and removing; this composable only
                                // passes the URL and title.
                                onToggleFavorite(
                                    currentPage,
                                    title.ifBlank { currentPage },
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Label and tint switch with saved, so the icon shows whether the current
                        // page is already a favorite.
                        Icon(
                            BookmarkIcon,
                            if (saved) "Quitar de guardados" else "Guardar página",
                            tint = if (saved) CiGo.primary else CiGo.onSurfaceVariant,
                        )
                    }
                }

                // One toggle callback backs three actions: the Save tile for the current page, the
                // close mark on each saved tile, and the bookmark button above. Opening a saved
                // page goes through go, so its URL is normalized and the chrome is shown.
                SavedPages(
                    favorites = favorites,
                    currentUrl = currentPage,
                    isSaved = saved,
                    onOpen = { go(it) },
                    onSave = {
                        onToggleFavorite(currentPage, title.ifBlank { currentPage })
                    },
                    onTogglePin = { fav ->
                        onToggleFavorite(fav.url, fav.title)
                    },
                )
            }
        }

        // The WebView takes all remaining height.
        AndroidView(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            factory = { ctx ->
                WebView(ctx).apply {
                    // MATCH_PARENT makes the view fill the weighted slot the AndroidView gets from
                    // the Column.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    settings.apply {
                        // JavaScript must be on for AURA_BOOT and SCROLL_BOOT to run at all; DOM
                        // storage lets pages use localStorage.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        // Needed for a page's location request to reach
                        // onGeolocationPermissionsShowPrompt and so onGeolocation.
                        setGeolocationEnabled(true)
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        // Lets pages start media without a tap.
                        mediaPlaybackRequiresUserGesture = false
                        // Appends a token to the default agent string as it reads at this point.
                        userAgentString = "$userAgentString Aura/0.1"
                    }
                    // Forwards each chrome callback to a host lambda or to title; on the legacy
                    // path DappChromeClient replaces this object.
                    webChromeClient = object : WebChromeClient() {
                        override fun onReceivedTitle(view: WebView?, received: String?) {
                            // A null title becomes empty, which the bookmark code later replaces
                            // with the URL through ifBlank.
                            title = received.orEmpty()
                        }

                        override fun onShowFileChooser(
                            webView: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>?,
                            fileChooserParams: FileChooserParams?,
                        ): Boolean {
                            // Returning true tells the WebView the app shows the chooser itself,
                            // so the host is responsible for answering filePathCallback.
                            onPickFile(filePathCallback, fileChooserParams)
                            return true
                        }

                        override fun onPermissionRequest(request: PermissionRequest) {
                            // The request is handed over untouched; granting or denying it is up
                            // to the host.
                            onCapturePermission(request)
                        }

                        override fun onGeolocationPermissionsShowPrompt(
                            origin: String?,
                            callback: GeolocationPermissions.Callback?,
                        ) {
                            // Origin and callback pass through as received; the host decides and
                            // answers the callback.
                            onGeolocation(origin, callback)
                        }
                    }

                    // Scroll levels shared by both readings below.
                    val level = intArrayOf(0, 0, 0) // [web, dapp, last]

                    // (a) Native scroll position of the WebView.
                    setOnScrollChangeListener { _, _, scrollY, _, _ ->
                        note(level, { focused }, { chromeVisible = it }, web = scrollY)
                    }
                    // (b) Scroll position reported by the page through the JS bridge.
                    addJavascriptInterface(
                        ChromeBridge { y ->
                            post { note(level, { focused }, { chromeVisible = it }, dapp = y) }
                        },
                        "AuraChrome",
                    )
                    // Pages call `AuraBridge`; answers go back through `__auraDeliver`.
                    // Only the main frame is served, attributed to the origin that sent it.
                    val modern = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
                        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
                    // Both features are required: the listener receives messages and the
                    // document-start script installs the provider before page scripts run. If
                    // either is missing, the legacy branch further down is used.
                    if (modern) {
                        // With the rule set `*`, every origin gets the `AuraBridge` object; each
                        // message is tied to its sender through sourceOrigin, and frames other
                        // than the main one are ignored.
                        WebViewCompat.addWebMessageListener(
                            this,
                            "AuraBridge",
                            setOf("*"),
                        ) { _, message, sourceOrigin, isMainFrame, _ ->
                            if (!isMainFrame) return@addWebMessageListener
                            // Null data becomes an empty string, which JSONObject rejects; any
                            // message that is not a JSON object is dropped, and since no id is
                            // known, nothing is answered.
                            val req = runCatching { JSONObject(message.data ?: "") }.getOrNull()
                                ?: return@addWebMessageListener
                            // optString returns an empty string for a missing key, and params
                            // defaults to "[]". AURA_BOOT already stringifies params, so they
                            // arrive as text and are passed on unparsed, e.g.
                            // `aura.request({method:"eth_accounts"})` posts
                            // `{"id":"r1","method":"eth_accounts","params":"[]"}`.
                            val id = req.optString("id")
                            val method = req.optString("method")
                            val params = req.optString("params", "[]")
                            try {
                                // The sender origin is reduced by originOf before reaching the
                                // host, which is expected to answer later through deliverToPage
                                // with this id; only exceptions thrown during this call reach the
                                // catch below.
                                onRequest(id, method, params, originOf(sourceOrigin.toString()))
                            } catch (t: Throwable) {
                                // Unexpected error: the Promise must not remain hanging.
                                deliverToPage(
                                    this, id, null,
                                    t.message ?: t.javaClass.simpleName,
                                )
                            }
                        }
                        // The provider is injected before any script of the page runs.
                        WebViewCompat.addDocumentStartJavaScript(this, AURA_BOOT, setOf("*"))
                    }
                    // On the legacy path DappWebViewClient replaces this client, so these
                    // overrides only apply when modern is true.
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView?, started: String?, favicon: Bitmap?) {
                            // The page loads from the top: reset the levels and bring back the chrome.
                            level.fill(0)
                            // A new load starts at the top, so the chrome comes back. The field is
                            // updated with the started URL only while it is unfocused, so typing
                            // is never overwritten.
                            chromeVisible = true
                            if (started != null && !focused) url = started
                        }

                        override fun onPageFinished(view: WebView?, finished: String?) {
                            // SCROLL_BOOT is injected after every load; its `__cigoScroll` guard
                            // keeps a second injection into the same document from adding another
                            // listener. Its reports come back through `AuraChrome` as the dapp
                            // reading for note.
                            view?.evaluateJavascript(SCROLL_BOOT, null)
                        }

                        override fun doUpdateVisitedHistory(view: WebView?, visited: String?, isReload: Boolean) {
                            // Runs on each history update, keeping the field text (again only
                            // while unfocused) and both arrow flags in step with the view.
                            if (visited != null && !focused) url = visited
                            canBack = view?.canGoBack() == true
                            canFwd = view?.canGoForward() == true
                        }
                    }
                    // Legacy path, used when either modern feature is missing.
                    if (!modern) {
                        // Without them the provider goes in as each page finishes and calls the
                        // `AuraBridge` interface, attributed to the origin of the page shown.
                        addJavascriptInterface(
                            AuraJsBridge { id, method, params -> onRequest(id, method, params, originOf(urlState.value)) },
                            "AuraBridge",
                        )
                        // Replaces both clients assigned above and receives the same level array
                        // and state holders, so scroll levels and address state stay shared with
                        // this composable.
                        webViewClient = DappWebViewClient(level, chromeState, focusedState, urlState, canBackState, canFwdState)
                        webChromeClient = DappChromeClient(titleState, onPickFile, onCapturePermission, onGeolocation)
                    }
                    // The first load happens only after clients, bridges and the document-start
                    // script are in place, so the first page already has them.
                    loadUrl(initialUrl)
                    // Writing the view into state triggers recomposition, so currentPage and the
                    // button lambdas see the live view.
                    web = this
                    // Hands the live WebView to the host.
                    onView(this)
                }
            },
            // Hides the page without unloading it.
            update = { view ->
                view.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
            },
        )
    }
}

// ─── Internal helpers ─────────────────────────────────────────────

/**
 * Shows or hides the chrome from scroll movement. `level[0]` is the last
 * native [WebView] position, `level[1]` the last one reported by the JS bridge
 * and `level[2]` the previous maximum; the larger of both positions drives
 * the direction.
 */
private fun note(
    level: IntArray,
    focused: () -> Boolean,
    set: (Boolean) -> Unit,
    web: Int? = null,
    dapp: Int? = null,
) {
    // Each call updates only the reading it carries; the other keeps its last value, and the
    // larger one counts. Example from [0,0,0]: web=100 gives scroll 100, delta 100, hide; dapp=90
    // gives scroll 100, delta 0, no change; web=50, dapp=40 later gives scroll 50, delta −50,
    // show.
    web?.let { level[0] = it }
    dapp?.let { level[1] = it }
    val scroll = maxOf(level[0], level[1])
    val delta = scroll - level[2]
    // The previous maximum is updated before the branches, even when focus forces the chrome on,
    // so deltas always compare consecutive readings.
    level[2] = scroll
    // The first matching branch wins; outside the top band, moves between −18 and 18 leave the
    // chrome as it is, so small jitters do not toggle it.
    when {
        // The user is writing: the chrome stays on screen.
        focused() -> set(true)
        // At the top of the page we always show the chrome.
        scroll <= 2 -> set(true)
        // Scrolling down noticeably hides the chrome.
        delta > 18 -> set(false)
        // Scrolling up noticeably shows it again.
        delta < -18 -> set(true)
    }
}

/** Icon of a single navigation button. */
@Composable
private fun WebNav(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A disabled button ignores taps and dims its icon to 28% alpha.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            description,
            tint = if (enabled) CiGo.onSurface else CiGo.onSurface.copy(alpha = 0.28f),
        )
    }
}

/**
 * Shows a header with the favorite count that toggles a grid, four tiles per row, holding one tile
 * per favorite plus a Save tile when the current page is not saved. The grid is capped at 168dp
 * and scrolls beyond that. Since it lives inside the chrome's AnimatedVisibility, the remembered
 * expanded flag starts over as false whenever the chrome is shown again.
 */
@Composable
private fun SavedPages(
    favorites: List<Favorite>,
    currentUrl: String,
    isSaved: Boolean,
    onOpen: (String) -> Unit,
    onSave: () -> Unit,
    onTogglePin: (Favorite) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Only exactly one favorite takes the singular, so an empty list reads "0 sitios".
    val count = if (favorites.size == 1) "1 sitio" else "${favorites.size} sitios"

    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 2.dp, bottom = 4.dp),
    ) {
        // The whole header row is the toggle target, not just the Mostrar/Ocultar label.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { expanded = !expanded }
                .padding(start = 6.dp, end = 2.dp, top = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "Páginas guardadas",
                color = CiGo.onSurfaceVariant,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                count,
                color = CiGo.primary,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(CiGo.primary.copy(alpha = 0.16f))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            )
            Spacer(Modifier.weight(1f))
            Text(
                if (expanded) "Ocultar" else "Mostrar",
                color = CiGo.primary,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }

        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 168.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Example: five favorites and an unsaved current page give six tiles, which
                // chunked(4) splits into rows of four and two; the second row is padded with two
                // spacers.
                val tiles = buildList {
                    favorites.forEach { add(SavedTile.Site(it)) }
                    if (!isSaved) add(SavedTile.Save)
                }
                tiles.chunked(4).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Opening a saved site collapses the grid first, then navigates through
                        // onOpen.
                        row.forEach { tile ->
                            when (tile) {
                                is SavedTile.Site -> SavedSite(
                                    favorite = tile.favorite,
                                    isCurrent = tile.favorite.url.samePage(currentUrl),
                                    onClick = {
                                        expanded = false
                                        onOpen(tile.favorite.url)
                                    },
                                    onRemove = { onTogglePin(tile.favorite) },
                                )
                                // At most one Save tile exists, always after every favorite.
                                SavedTile.Save -> SaveCurrentTile(onSave = onSave)
                            }
                        }
                        // The rows are kept aligned when the last row has fewer
                        // tiles.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/** Un cuadro de la fila: icono de iniciales, nombre corto y host, y el boton para quitarlo. */
@Composable
private fun RowScope.SavedSite(
    favorite: Favorite,
    isCurrent: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    // The host is computed once and feeds the initials, the short name and the subtitle line.
    val host = favorite.url.hostOf()
    // weight(1f) within the row makes each tile a quarter of the width minus spacing; the Box lets
    // the close mark overlay the tile's corner.
    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(CiGo.surfaceHigh)
                .border(
                    width = 1.dp,
                    color = if (isCurrent) {
                        // The tile of the page currently shown gets the primary border.
                        CiGo.primary
                    } else {
                        CiGo.outline.copy(alpha = 0.65f)
                    },
                    shape = RoundedCornerShape(12.dp),
                )
                .clickable(onClick = onClick)
                .padding(start = 4.dp, end = 4.dp, top = 14.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(CiGo.surfaceHighest),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    favorite.title.initials(host),
                    color = CiGo.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                favorite.title.shortName(host),
                color = CiGo.onSurface,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
            Text(
                host,
                color = CiGo.onSurfaceVariant,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Declared after the Column, the close mark is drawn above the tile and takes taps in its
        // corner, so removing does not also open the site.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(28.dp)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Close,
                "Quitar",
                tint = CiGo.onSurfaceVariant,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

/** El ultimo cuadro: guardar la pagina actual. Es un borde punteado, no una icono gris. */
@Composable
private fun RowScope.SaveCurrentTile(onSave: () -> Unit) {
    Column(
        Modifier
            .weight(1f)
            .clip(RoundedCornerShape(12.dp))
            .drawBehind {
                // The dash pattern is in raw pixels (10 on, 8 off), not dp, while the stroke width
                // and corner radius are converted from dp.
                drawRoundRect(
                    color = CiGo.primary.copy(alpha = 0.7f),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(10f, 8f),
                            0f,
                        ),
                    ),
                )
            }
            .clickable(onClick = onSave)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(CiGo.surfaceHigh),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "+",
                color = CiGo.primary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            "Guardar",
            color = CiGo.primary,
            fontSize = 11.sp,
            maxLines = 1,
            modifier = Modifier.padding(top = 4.dp),
        )
        Text(
            "Esta página",
            color = CiGo.onSurfaceVariant,
            fontSize = 9.sp,
            maxLines = 1,
        )
    }
}

private fun String.hostOf(): String =
    runCatching { Uri.parse(this).host.orEmpty().removePrefix("www.") }.getOrDefault("").ifBlank { this }

private fun String.shortName(host: String): String {
    val t = trim()
    // A trimmed title is used as is unless it is blank or starts with http, meaning the page
    // stored its URL as title.
    if (t.isNotBlank() && !t.startsWith("http", ignoreCase = true)) return t
    // Falls back to the first host label, capitalized, e.g. "site.org" gives "Site".
    return host.substringBefore('.').replaceFirstChar { it.uppercase() }
}

/** Iniciales del titulo, o de las letras del host si no hay titulo. */
private fun String.initials(host: String): String {
    // Only words holding at least one letter count. Two or more give the first characters of the
    // first two, e.g. "Open Market" gives "OM"; one word gives its first two letters; none uses
    // the host's letters.
    val words = split(Regex("\\s+")).filter { it.any(Char::isLetter) }
    val letters = when {
        words.size >= 2 -> "${words[0].first()}${words[1].first()}"
        words.size == 1 -> words[0].filter(Char::isLetter).take(2)
        else -> host.filter(Char::isLetter).take(2)
    }
    // With no letters anywhere the result is "?".
    return letters.uppercase().ifBlank { "?" }
}

/** Same page? Compares both URLs trimmed, without a trailing slash, ignoring case; FavoriteStore matches by it too. */
internal fun String.samePage(other: String): Boolean =
    trim().trimEnd('/').equals(other.trim().trimEnd('/'), ignoreCase = true)

/** Bookmark icon drawn from a vector path. */
private val BookmarkIcon: ImageVector = ImageVector.Builder(
    name = "Guardar",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).addPath(
    pathData = PathParser().parsePathString("M17,3H7c-1.1,0 -1.99,0.9 -1.99,2L5,21l7,-3 7,3V5c0,-1.1 -0.9,-2 -2,-2z").toNodes(),
    fill = SolidColor(Color.Black),
).build()

/** Extracts the page `origin` (scheme://host[:port]); falls back to the URL itself, or a local origin when blank. */
private fun originOf(url: String?): String {
    // A null or blank URL maps to a fixed local origin; on the legacy path this function is
    // applied to the field text rather than a message's sender origin.
    if (url.isNullOrBlank()) return "https://aura.local"
    val u = Uri.parse(url)
    // Without a scheme or a host the URL is returned unchanged.
    val scheme = u.scheme ?: return url
    val host = u.host ?: return url
    val port = if (u.port == -1) "" else ":${u.port}"
    return "$scheme://$host$port"
}
