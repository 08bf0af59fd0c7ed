/*
 * Switches Aura to the creds trail and alta tab when the incoming alta count is positive.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

// Vouch de alta entrante: bandeja Créds, pestaña "Alta".

internal suspend fun auraRootAltaEffect(
    incomingAlta: Int,
    trail: MutableState<List<String>>,
    tab: MutableState<String>,
) {
    // Zero or negative counts change nothing.
    if (incomingAlta > 0) {
        trail.value = listOf("creds")
        tab.value = "alta"
    }
}
