/*
 * Refreshes the home screen's connection label, balance text and published identity name on one
 * worker thread, then writes all three states together on the UI thread.
 */
package app.jalvenex.aura

import android.util.Log
import androidx.compose.runtime.MutableState
import app.jalvenex.aura.protocol.CHAIN_ID
import app.jalvenex.aura.vault.PublicIdentity
import app.jalvenex.aura.vault.WalletFile
import kotlin.concurrent.thread

/**
 * Pone al día lo que muestra el inicio: si hay conexión y el saldo, y el nombre
 * público con el que te identificas.
 *
 * Hace las consultas fuera del hilo de interfaz y vuelca el resultado en
 * tres estados.
 */
fun refreshHome(
    wallet: WalletFile,
    activity: MainActivity,
    identity: PublicIdentity?,
    linkState: MutableState<String>,
    balanceState: MutableState<String>,
    identityNameState: MutableState<String>,
) {
    val net = wallet.settings.network
    thread {
        // A failure in either action shows no connection and puts the error message in the balance
        // slot, or the exception's class name if that message is blank.
        val (link, bal) = try {
            val b = activity.runAction("wallet.balance")
            val chain = activity.runAction("rpc.ping").optLong("chainId")
            val expected = CHAIN_ID[net]
            // A network missing from CHAIN_ID or a mismatched chain id shows the raw id instead of
            // the network label.
            val l = if (expected == null || chain != expected) "Cadena $chain"
            else networkLabel(net)
            l to "${b.optString("formatted").ifBlank { "0" }} PAS"
        } catch (e: Throwable) {
            Log.e("CiGo", "saldo", e)
            "Sin conexión" to e.message?.trim().orEmpty().ifBlank { e.javaClass.simpleName }
        }
        val did = identity?.did
        // La dirección guardada o, si falta, la que cierra el DID.
        val addr = identity?.address?.takeIf { it.isNotBlank() } ?: did?.substringAfterLast(":").orEmpty()
        // The name lookup runs even after a connection failure, and with no identity both
        // arguments are empty.
        val name = activity.publishedName(addr, did.orEmpty())
        activity.runOnUiThread {
            linkState.value = link; balanceState.value = bal; identityNameState.value = name
        }
    }
}
