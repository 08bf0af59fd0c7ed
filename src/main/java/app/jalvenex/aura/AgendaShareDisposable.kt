/*
 * On disposal, clears the shared NDEF text only when it still equals this effect's text, leaving
 * any other value in place.
 */
package app.jalvenex.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AgendaShareDisposable(private val shareText: MutableState<String>) : DisposableEffectResult {
    override fun dispose() {
        if (DoorSession.ndefText == shareText.value) {
            DoorSession.ndefText = null
        }
    }
}
