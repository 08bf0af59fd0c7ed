/*
 * The Movimientos section: send PAS with a fee estimate ("wallet.send"), look for incoming
 * payments, and list every saved move with its fee and explorer links.
 */
package app.jalvenex.aura

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.jalvenex.aura.protocol.formatPas
import app.jalvenex.aura.protocol.formatWei
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Fills a send form and a move list from movesFile. A successful send saves a move and bumps
 * activity.moveTick, and that bump reloads the list.
 */
@Composable
fun MovimientosSection(activity: MainActivity) {
    val file = activity.movesFile
    // The list is read once here and reread whenever moveTick changes.
    val rows = remember { mutableStateOf(loadMoves(file)) }
    // buscando disables the search button while a search is running.
    val buscando = remember { mutableStateOf(false) }
    val to = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val feeText = remember { mutableStateOf("") }
    // feeWei and feeText are filled by estimateFee as the recipient changes.
    val feeWei = remember { mutableStateOf<BigInteger?>(null) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Keyed on moveTick, so any increment, including the one after a send, reloads the saved
    // moves.
    LaunchedEffect(activity.moveTick) { rows.value = loadMoves(file) }
    // The address is empty when there is no identity.
    val me = activity.wallet.identity?.address.orEmpty()

    Text("Movimientos", style = MaterialTheme.typography.headlineSmall)
    ChainText(withExplorer("Tu dirección: $me", explorerAccount(me)))
    OutlinedTextField(to.value, { next ->
        to.value = next.trim()
        // Each edit is trimmed first. estimateFee is told whether the text is exactly 0x plus 40
        // hex digits, so "0xabc" passes false.
        estimateFee(to.value.matches(Regex("0x[0-9a-fA-F]{40}")), activity, feeText, feeWei, to.value)
    }, Modifier.fillMaxWidth(), label = { Text("Para (0x…)") })
    OutlinedTextField(amount.value, { amount.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Monto en PAS") })
    if (feeText.value.isNotEmpty()) Text(feeText.value)
    // The amount is read as decimal PAS and shifted 18 places. "1.5" becomes 1500000000000000000,
    // while more than 18 decimals makes toBigIntegerExact throw and the amount is refused. Zero
    // and negative amounts are refused too.
    Button(enabled = !busy.value, onClick = {
        val wei = runCatching { BigDecimal(amount.value).movePointRight(18).toBigIntegerExact() }.getOrNull()
        if (wei == null || wei.signum() <= 0) { status.value = "Escribe un monto válido."; return@Button }
        val who = to.value
        busy.value = true
        status.value = "Enviando…"
        thread {
            // Sending and saving share one runCatching, so an exception from either becomes the
            // status text through humanError.
            val result = runCatching {
                val sent = activity.runAction("wallet.send", JSONObject().put("to", who).put("value", wei.toString()))
                // A missing block is stored as 0 and a missing feeWei as an empty string; the fee
                // line is shown only if it parses as a number.
                saveMove(file, Movimiento(sent.getString("txHash"), "envio", who, wei.toString(), formatWei(wei),
                    System.currentTimeMillis(), sent.optLong("block"), sent.optString("feeWei")))
            }
            // The thread's result goes back to the UI thread before Compose state is touched.
            activity.runOnUiThread {
                busy.value = false
                status.value = result.fold({ "Enviado." }, ::humanError)
                // On success the amount is cleared but the recipient is kept.
                if (result.isSuccess) { amount.value = ""; activity.moveTick += 1 }
            }
        }
    }) { Text("Enviar") }
    if (status.value.isNotEmpty()) Text(status.value)
    // loadIncomingMovimientos receives rows and buscando, so it can fill the list and end the
    // search state.
    TextButton(enabled = !buscando.value, onClick = {
        buscando.value = true
        loadIncomingMovimientos(file, activity, rows, buscando)
    }) { Text(if (buscando.value) "Buscando pagos…" else "Buscar pagos recibidos") }
    if (rows.value.isEmpty()) Text("Todavía no hay movimientos.")
    // Only the direction "recibo" reads as received; any other direction is shown as sent.
    rows.value.forEach { move ->
        val fee = move.feeWei.toBigIntegerOrNull()?.let { "\nComisión: ${formatPas(it)}" }.orEmpty()
        val line = (if (move.direction == "recibo") "Recibiste ${move.formatted} PAS de " else "Enviaste ${move.formatted} PAS a ") +
            identityLabel(move.who, emptyMap()) + fee + "\n" + spokenMove(move.at)
        ChainText(withExplorer(line, explorerTx(move.hash)))
    }
}
