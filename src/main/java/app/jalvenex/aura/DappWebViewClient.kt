package app.jalvenex.aura

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

/**
 * The browser surface's client hooks: injects `window.aura` and a scroll
 * reporter on every finished page and reports navigation state.
 */
internal class DappWebViewClient(
    /** Three scroll depths, reset on `onPageStarted`. */
    private val depths: IntArray,
    /** The browser chrome's expanded flag, set true on `onPageStarted`. */
    private val chrome: MutableState<Boolean>,
    /** While true, `onPageFinished` leaves [urlState] untouched. */
    private val focused: MutableState<Boolean>,
    /** The current URL, updated with the finished page's URL. */
    private val urlState: MutableState<String>,
    /** Back/forward availability. */
    private val canBackState: MutableState<Boolean>,
    private val canForwardState: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(
        view: WebView?,
        started: String?,
        favicon: Bitmap?,
    ) {
        // A fresh page starts at the top, so floor all depths to 0 and
        // expand the chrome.
        depths[0] = 0
        depths[1] = 0
        depths[2] = 0
        chrome.value = true
    }

    override fun onPageFinished(
        view: WebView?,
        finished: String?,
    ) {
        // Idempotently install the `window.aura` provider (also exposed as
        // `window.ethereum` or added to its `providers` list).
        view?.evaluateJavascript(AURA_PROVIDER_JS, null)
        // A plain scroll-event listener reporting the scroll offset to `AuraChrome`.
        view?.evaluateJavascript(SCROLL_REPORT_JS, null)
        if (!finished.isNullOrBlank() && !focused.value) {
            urlState.value = finished
        }
        canBackState.value = view?.canGoBack() == true
        canForwardState.value = view?.canGoForward() == true
    }

    // Let the WebView load every navigation itself.
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean = false
}

private const val AURA_PROVIDER_JS = """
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
        AuraBridge.request(id, method, params);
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

private const val SCROLL_REPORT_JS = """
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
