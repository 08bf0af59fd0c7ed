/*
 * Switches Aura to the cosas trail and barter tab whenever the incoming barter count is positive.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

// ── Pestaña Barter: auto-switch cuando hay una oferta entrante ──

internal suspend fun auraRootBarterEffect(
    incomingBarter: Int,
    trail: MutableState<List<String>>,
    tab: MutableState<String>,
) {
    // Zero or negative counts change nothing.
    if (incomingBarter > 0) {
        trail.value = listOf("cosas")
        tab.value = "barter"
    }
}
