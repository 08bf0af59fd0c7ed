/*
 * Runs named operations inside a hidden WebView that loads a page from the app's assets and
 * answers through a JavaScript bridge. call() always moves to the main thread and builds the
 * WebView once through ensure(). It then waits on the ready future, which page load or a 20 s
 * timeout settles. run() evaluates the page function and parks a pending future that the bridge's
 * ok or fail completes. Results reach onDone on the main thread, with a second 20 s watchdog
 * behind each operation.
 */
package app.jalvenex.aura

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Motor de CEREMONIA.
 *
 * Un WebView oculto carga `ceremony.html` desde los assets y ejecuta
 * `window.cigoCeremony(fn, payload)`; la página responde por el puente
 * `CigoMesa` con `ok(json)` o `fail(message)`.
 */
class CeremonyEngine(context: Context) {
    /**
     * The application context keeps the long-lived WebView from holding an Activity.
     */
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var web: WebView? = null
    private var ready: CompletableFuture<Unit>? = null
    /**
     * This is a single slot: bridge callbacks complete whichever future run() stored last, so
     * run() stores a new one only after the one before it has settled.
     */
    private var pending: CompletableFuture<String>? = null

    private inner class Bridge {
        /** Callback desde JS: el resultado JSON de la operación. */
        @JavascriptInterface
        fun ok(json: String) { pending?.complete(json) }

        /**
         * A blank message is replaced by a default text, so a failure always carries one.
         */
        @JavascriptInterface
        fun fail(message: String) { pending?.completeExceptionally(IllegalStateException(message.ifBlank { "No pude armar la pieza." })) }
    }

    /** Corre una operación de la ceremonia y entrega el resultado JSON. */
    fun call(fn: String, payload: String, onDone: (Result<String>) -> Unit) {
        main.post {
            try {
                ensure()
                // After ensure() returns normally, ready is non-null, so this elvis only satisfies
                // the nullable type.
                val loaded = ready ?: return@post onDone(Result.failure(IllegalStateException("La ceremonia no arrancó.")))
                // Completion may come from onPageFinished or the load timeout. Both outcomes are
                // re-posted so that run and onDone execute on the main thread, as WebView calls
                // require.
                loaded.whenComplete { _, err ->
                    if (err != null) main.post { onDone(Result.failure(err)) } else main.post { run(fn, payload, onDone) }
                }
            } catch (t: Throwable) {
                onDone(Result.failure(t))
            }
        }
    }

    private fun ensure() {
        if (web != null) return
        // ceremony.html se sirve desde los assets de la app.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(appContext))
            .build()
        val done = CompletableFuture<Unit>()
        ready = done
        val view = WebView(appContext).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            addJavascriptInterface(Bridge(), "CigoMesa")
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(v: WebView, request: WebResourceRequest): WebResourceResponse? =
                    loader.shouldInterceptRequest(request.url)

                // onPageFinished can fire more than once: the first call completes ready, and a
                // later one replaces a ready that the load timeout failed.
                override fun onPageFinished(v: WebView?, url: String?) {
                    if (!done.isDone) done.complete(Unit)
                    else if (ready?.isCompletedExceptionally == true) ready = CompletableFuture.completedFuture(Unit)
                }
            }
            loadUrl("https://appassets.androidplatform.net/assets/ceremony.html")
        }
        web = view
        // Plazo de carga de la página (20 s).
        main.postDelayed({
            if (!done.isDone) {
                done.completeExceptionally(IllegalStateException("La ceremonia no cargó en este teléfono."))
            }
        }, 20_000)
    }

    private fun run(fn: String, payload: String, onDone: (Result<String>) -> Unit) {
        val before = pending
        if (before != null && !before.isDone) {
            before.whenComplete { _, _ -> main.post { run(fn, payload, onDone) } }
            return
        }
        val future = CompletableFuture<String>()
        pending = future
        // JSONObject.quote turns each argument into an escaped, double-quoted JS string literal,
        // e.g. fn x becomes "x", so the payload reaches the page as one string argument.
        val expr = "window.cigoCeremony(${JSONObject.quote(fn)}, ${JSONObject.quote(payload)})"
        // The evaluation's own result is ignored, and the answer arrives only through the bridge.
        web?.evaluateJavascript(expr, null)
        future.whenComplete { value, err ->
            main.post {
                // Exceptions from the bridge or the watchdog are built without a cause, so they
                // are delivered as they are.
                if (err != null) onDone(Result.failure(err.cause ?: err)) else onDone(Result.success(value))
            }
        }
        // Watchdog: una ceremonia sin eco no bloquea la superficie.
        main.postDelayed({
            // If the bridge answered first, the future is already done and this does nothing. A
            // bridge answer that arrives after the timeout cannot change the completed future.
            if (!future.isDone) future.completeExceptionally(IllegalStateException("La ceremonia no respondió."))
        }, TimeUnit.SECONDS.toMillis(20))
    }
}
