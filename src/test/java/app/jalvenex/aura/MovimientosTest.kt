/*
 * Runs a real transfer against LocalChain. A sender wallet is saved into the activity, funded,
 * pointed at the chain by settings.sync, and sends 1.5 PAS through the Movimientos screen. The
 * saved move is read back from movesFile. A second wallet for the receiver, on the same files dir,
 * then runs watchPayments until the same hash shows as incoming. Waits on chain-backed screens
 * allow up to 90 seconds.
 */
package app.jalvenex.aura

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.jalvenex.aura.identity.importPrivateKey
import app.jalvenex.aura.vault.encryptSecrets
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Keys
import org.web3j.utils.Numeric

/** Movimientos on the local chain: a send through the screen, and the receiver's incoming payment. */
@RunWith(RobolectricTestRunner::class)
class MovimientosTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A new random key, zero-padded to 64 hex digits so a short key keeps its full length.
     */
    private fun key() = importPrivateKey(Numeric.toHexStringWithPrefixZeroPadded(Keys.createEcKeyPair().privateKey, 64), "hardhat")

    @Test
    fun sendShowsInTheListWithItsFeeAndTheReceiverSeesItAsIncoming() {
        val sender = key()
        val receiver = key()
        val activity = rule.activity
        // The sender's secrets are stored encrypted with the shared test password and also passed
        // in unlocked.
        rule.runOnUiThread { activity.saveIdentity(sender.public, encryptSecrets(sender.secrets, Wallets.PASSWORD), sender.secrets, Wallets.PASSWORD, 0) }
        LocalChain.fund(sender.public.address)
        activity.runAction("settings.sync", LocalChain.sync)
        rule.waitFor("Movimientos", 90_000)
        rule.onNodeWithText("Movimientos").performScrollTo().performClick()
        rule.onNodeWithText("Para (0x…)").performTextInput(receiver.public.address)
        // The fee estimate appears once a recipient is typed, before any amount.
        rule.waitFor("Comisión estimada", 90_000)
        rule.onNodeWithText("Monto en PAS").performTextInput("1.5")
        rule.onNodeWithText("Enviar").performClick()
        rule.waitFor("Enviado.", 90_000)
        val sent = loadMoves(activity.movesFile).single()
        assertEquals("envio", sent.direction)
        // The fee is stored as a wei string and must be above zero.
        assertTrue(sent.feeWei.toBigInteger() > BigInteger.ZERO)
        rule.waitFor("Enviaste 1.5 PAS a", 90_000)
        rule.waitFor("Comisión: ", 90_000)
        rule.waitFor(explorerTx(sent.hash), 90_000)

        // The receiver's wallet (the same files dir): watchPayments saves the payment as a "recibo".
        val open = Wallets.open(receiver, chain = true)
        // watchPayments finds the payment and saves it as a recibo with the sender as who.
        open.watchPayments()
        rule.waitUntil(60_000) { loadMoves(open.movesFile).any { it.direction == "recibo" } }
        val got = loadMoves(open.movesFile).single { it.direction == "recibo" }
        assertEquals(sent.hash, got.hash)
        assertTrue(got.who.equals(sender.public.address, true))
        assertEquals("1.5", got.formatted)
    }

    @Test
    fun estimateFeeClearsBothStatesForABadAddress() {
        val text = mutableStateOf("Comisión estimada: 1.0 PAS")
        val wei = mutableStateOf<BigInteger?>(BigInteger.TEN)
        // For the malformed address 0x12, both the fee text and the wei estimate are emptied.
        estimateFee(false, rule.activity, text, wei, "0x12")
        assertEquals("", text.value)
        assertNull(wei.value)
    }
}
