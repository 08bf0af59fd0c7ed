/*
 * Switches Aura to the creds trail and presentar tab whenever the incoming presentation count is
 * positive.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

// Presentación entrante: bandeja Créds, pestaña "Presentar".

internal suspend fun auraRootPresentingEffect(
    incomingPresenting: Int,
    trail: MutableState<List<String>>,
    tab: MutableState<String>,
) {
    // Zero or negative counts change nothing.
    if (incomingPresenting > 0) {
        trail.value = listOf("creds")
        tab.value = "presentar"
    }
}
