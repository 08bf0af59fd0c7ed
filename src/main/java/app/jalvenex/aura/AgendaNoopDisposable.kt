/*
 * A disposal result that does nothing, for effects needing no cleanup.
 */
package app.jalvenex.aura

import androidx.compose.runtime.DisposableEffectResult

class AgendaNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
