/*
 * Passes each integer the page reports straight to onReport, on the WebView's bridge thread.
 */
package app.jalvenex.aura

import android.webkit.JavascriptInterface

/**
 * Puente JS→Kotlin: la página reporta un valor entero.
 */
class ChromeBridge(private val onReport: (Int) -> Unit) {
    @JavascriptInterface
    fun report(y: Int) {
        onReport(y)
    }
}
