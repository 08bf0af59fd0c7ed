/*
 * Effect result whose dispose does nothing, for effects needing no cleanup.
 */
package app.jalvenex.aura

import androidx.compose.runtime.DisposableEffectResult

internal class CosasNoopDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
