/*
 * Scrolls the state back to offset zero, suspending until it finishes.
 */
package app.jalvenex.aura

import androidx.compose.foundation.ScrollState

// Vuelve el scroll al tope.

internal suspend fun cosasScrollReset(
    scroll: ScrollState,
) {
    scroll.scrollTo(0)
}
