/*
 * Dispose hook that clears DoorSession.ndefText only while it still holds this url.
 */
package app.jalvenex.aura

import androidx.compose.runtime.DisposableEffectResult

class NdefTextClearer(private val url: String?) : DisposableEffectResult {
    override fun dispose() {
        if (url != null && DoorSession.ndefText == url) {
            DoorSession.ndefText = null
        }
    }
}
