/*
 * Switches Aura to the inicio trail and cosas tab when the arrived count is positive.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

// Al llegar a la cosa se abre la pestaña "Cosas".

internal suspend fun auraRootArrivedEffect(
    arrivedThing: Int,
    trail: MutableState<List<String>>,
    tab: MutableState<String>,
) {
    // Zero or negative counts change nothing.
    if (arrivedThing > 0) {
        trail.value = listOf("inicio")
        tab.value = "cosas"
    }
}
