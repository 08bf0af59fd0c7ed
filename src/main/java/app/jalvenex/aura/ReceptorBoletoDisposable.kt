/*
 * Stops the wrapped ReceptorBoleto when its Compose disposable effect is disposed, ending
 * reception.
 */
package app.jalvenex.aura

import androidx.compose.runtime.DisposableEffectResult

private class ReceptorBoletoDisposable(private val receptor: ReceptorBoleto) : DisposableEffectResult {
    override fun dispose() = receptor.stop()
}
