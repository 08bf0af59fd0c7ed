/*
 * Forwards each JavaScript call from a WebView to a host callback, passing the id, the method name
 * and the params JSON string unchanged, and logs any callback failure under the Aura tag instead
 * of letting it reach the WebView.
 */
package app.jalvenex.aura

import android.util.Log
import android.webkit.JavascriptInterface

/**
 * JS bridge exposed to the WebView. The WebView calls `request(id, method, params)`,
 * which is passed on to the host through the callback.
 */
class AuraJsBridge(
    private val onRequest: (id: String, method: String, paramsJson: String) -> Unit,
) {
    @JavascriptInterface
    fun request(id: String, method: String, params: String) {
        // An exception in the callback is logged instead of crashing the app.
        runCatching { onRequest(id, method, params) }
            .onFailure { Log.e("Aura", "AuraBridge.request", it) }
    }
}
