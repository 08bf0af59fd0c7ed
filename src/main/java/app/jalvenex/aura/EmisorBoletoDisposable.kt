/*
 * Stops the wrapped EmisorBoleto when its Compose disposable effect is disposed.
 */
package app.jalvenex.aura

import androidx.compose.runtime.DisposableEffectResult

private class EmisorBoletoDisposable(private val emitter: EmisorBoleto) : DisposableEffectResult {
    override fun dispose() = emitter.stop()
}
