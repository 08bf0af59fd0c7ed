/*
 * Estimates a transfer's fee in the background and reports it both as a wei amount and as display
 * text, and an invalid recipient clears both states at once.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState
import app.jalvenex.aura.protocol.EthRpc
import app.jalvenex.aura.protocol.formatPas
import java.math.BigInteger
import kotlin.concurrent.thread

/**
 * Estima la comisión del envío: el gas estimado multiplicado por el precio
 * actual del gas. Si no hay dirección de origen o la estimación falla, se
 * toman 21000 unidades de gas.
 */
fun estimateFee(
    whoOk: Boolean,
    activity: MainActivity,
    feeTextState: MutableState<String>,
    feeWeiState: MutableState<BigInteger?>,
    who: String,
) {
    if (!whoOk) {
        feeTextState.value = ""; feeWeiState.value = null; return
    }
    // The sender address is read before the thread starts, and an identity without an address
    // yields a blank string, which selects the fixed gas.
    val from = activity.store.load().identity?.address ?: ""
    feeTextState.value = "Calculando la comisión…"
    thread {
        // Failures in the RPC setup or the gas price query end in onFailure, and only estimateGas
        // errors fall back to 21000.
        val fee = runCatching {
            val rpc = EthRpc(activity.store.load().settings.rpcUrl)
            val gasPrice = rpc.gasPrice()
            val gas = if (from.isBlank()) BigInteger.valueOf(21000L) else try {
                rpc.estimateGas(from, who, "0x", BigInteger.ZERO)
            } catch (e: Throwable) {
                BigInteger.valueOf(21000L)
            }
            // For example, 21000 gas at 2 gwei gives 42000 gwei.
            gas.multiply(gasPrice)
        }
        activity.runOnUiThread {
            fee.onSuccess {
                feeWeiState.value = it
                feeTextState.value = "Comisión estimada: ${formatPas(it)}"
            }.onFailure {
                feeWeiState.value = null
                feeTextState.value = "La comisión se calcula al enviar."
            }
        }
    }
}
