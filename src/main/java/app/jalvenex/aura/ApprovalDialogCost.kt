/*
 * Computes a pending request's fee on a background thread for on-chain requests and posts the text
 * back on the UI thread, marking the cost ready only on success.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

import app.jalvenex.aura.bridge.PendingRequest

import kotlin.concurrent.thread

fun approvalDialogCost(
    chain: Boolean,
    activity: MainActivity,
    pending: PendingRequest,
    cost: MutableState<String>,
    readyCost: MutableState<Boolean>
) {
    // Non-chain requests leave cost and readyCost untouched.
    if (!chain) return
    thread {
        val text = try {
            feeText(activity.quotePending(pending))
        } catch (error: Throwable) {
            error.message?.let { "No se pudo calcular el costo: $it" } ?: "No se pudo calcular el costo"
        }
        activity.runOnUiThread { approvalCostUpdate(text, cost, readyCost) }
    }
}

private fun approvalCostUpdate(text: String, cost: MutableState<String>, readyCost: MutableState<Boolean>) {
    cost.value = text
    readyCost.value = !text.startsWith("No se pudo")
}
