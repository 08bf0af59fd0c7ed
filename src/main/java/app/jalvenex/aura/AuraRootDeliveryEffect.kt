/*
 * Switches Aura to the creds trail and entrega tab whenever the incoming delivery count is
 * positive.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

// ── Pestaña Entrega: auto-switch cuando hay una entrega entrante ──

internal suspend fun auraRootDeliveryEffect(
    incomingDelivery: Int,
    trail: MutableState<List<String>>,
    tab: MutableState<String>,
) {
    // Zero or negative counts leave trail and tab untouched.
    if (incomingDelivery > 0) {
        trail.value = listOf("creds")
        tab.value = "entrega"
    }
}
