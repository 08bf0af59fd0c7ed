/*
 * Puts the window brightness back to the saved value when the Compose effect is disposed.
 */
package app.jalvenex.aura

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

// Restaura el brillo previo al salir de la pantalla.
internal class BrilloPresentacionDisposable(
    private val window: Window?,
    private val anterior: Float,
) : DisposableEffectResult {
    override fun dispose() {
        window?.let {
            val lp = it.attributes
            lp.screenBrightness = anterior
            // Assigning the attributes back applies the new brightness. With a null window,
            // dispose does nothing.
            it.attributes = lp
        }
    }
}
