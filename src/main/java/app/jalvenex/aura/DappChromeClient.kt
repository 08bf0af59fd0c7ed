package app.jalvenex.aura

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableState

/**
 * The browser surface's chrome-level hooks: the page's title, runtime
 * permission requests (camera / mic / geolocation) and the native file picker
 * a dapp `<input type=file>` opens. Every decision beyond the plain denials is
 * handed to the callbacks the composable supplies.
 */
internal class DappChromeClient(
    private val titleState: MutableState<String>,
    private val onPickFile: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams?) -> Unit,
    private val onCapturePermission: (PermissionRequest) -> Unit,
    private val onGeolocation: (String, GeolocationPermissions.Callback) -> Unit,
) : WebChromeClient() {
    override fun onReceivedTitle(
        view: WebView?,
        pageTitle: String?,
    ) {
        titleState.value = pageTitle.orEmpty()
    }

    /**
     * Claims the chooser and hands the page's [filePathCallback] to [onPickFile];
     * without a callback the chooser is left to the default handling.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        if (filePathCallback == null) return false
        onPickFile(filePathCallback, fileChooserParams)
        return true
    }

    /**
     * A request that includes camera or microphone goes to [onCapturePermission];
     * one for other resource classes alone is denied.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val needsDevice =
            request.resources.any {
                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
            }
        if (needsDevice) onCapturePermission(request) else request.deny()
    }

    /**
     * Forwards a geolocation prompt to [onGeolocation]. A missing/blank origin
     * or callback is denied rather than left to hang the page's geolocation call.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?,
    ) {
        // Deny without retaining the decision.
        if (origin.isNullOrBlank() || callback == null) {
            callback?.invoke(origin.orEmpty(), false, false)
            return
        }
        onGeolocation(origin, callback)
    }
}
