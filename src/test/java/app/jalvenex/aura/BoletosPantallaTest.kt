/*
 * Goes from an on-chain purchase to the ticket screen in one Robolectric test. A freshly generated
 * key is saved as the activity's identity, its address is funded on the local chain, and the
 * activity is synced to that chain. The same wallet then announces a show and buys a ticket by
 * sending encoded calls to BOLETOS through runAction. Finally the UI is walked from the home link
 * to the show's entry, where the Bluetooth presentation button must be enabled.
 */
package app.jalvenex.aura

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.jalvenex.aura.identity.importPrivateKey
import app.jalvenex.aura.protocol.encode
import app.jalvenex.aura.protocol.u256
import app.jalvenex.aura.vault.encryptSecrets
import java.math.BigInteger
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Uint64
import org.web3j.abi.datatypes.generated.Uint8
import org.web3j.crypto.Keys
import org.web3j.utils.Numeric

/** The "boletos" section as the home opens it: a bought ticket is listed and can be presented. */
@RunWith(RobolectricTestRunner::class)
class BoletosPantallaTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Posts a "wallet.send" action to BOLETOS with the calldata and a decimal value string, which
     * defaults to "0".
     */
    private fun send(w: MainActivity, data: String, value: String = "0") =
        w.runAction("wallet.send", JSONObject().put("to", BOLETOS).put("data", data).put("value", value))

    @Test
    fun boughtTicketIsListedAndPresented() {
        // The random key is zero-padded to 64 hex digits, so importPrivateKey always gets a full
        // 32-byte key.
        val id = importPrivateKey(Numeric.toHexStringWithPrefixZeroPadded(Keys.createEcKeyPair().privateKey, 64), "hardhat")
        val me = rule.activity
        rule.runOnUiThread { me.saveIdentity(id.public, encryptSecrets(id.secrets, Wallets.PASSWORD), id.secrets, Wallets.PASSWORD, 0) }
        LocalChain.fund(id.public.address)
        me.runAction("settings.sync", LocalChain.sync)
        // The wallet organizes the show and buys a ticket for it.
        send(me, encode("anunciar", listOf(Utf8String("Son de pantalla"), Utf8String("Foro"), Utf8String("viernes"),
            u256(BigInteger.ONE), u256(BigInteger.ZERO), Uint64(0), Uint64(System.currentTimeMillis() / 1000 + 86400),
            u256(BigInteger.ONE), Uint8(0), Utf8String(""))))
        // The event id is taken from the last announced entry read from the chain, so this relies
        // on no other show being announced after this one.
        val eventId = loadAnunciados(app.jalvenex.aura.protocol.EthRpc(LocalChain.sync.getString("rpcUrl"))).last().eventId
        // The purchase is sent with the default value of "0".
        send(me, encode("comprar", listOf(u256(BigInteger.valueOf(eventId)))))
        rule.waitFor("Boletos")
        rule.onNodeWithText("Boletos").performScrollTo().performClick()
        rule.waitFor("Son de pantalla")
        // substring = true lets the entry match even though its text holds more than the title.
        rule.onNodeWithText("Son de pantalla", substring = true).performClick()
        rule.waitFor("Acercar por Bluetooth")
        // Enabled only once the section has made the ticket's token.
        rule.onNodeWithText("Acercar por Bluetooth").assertIsEnabled()
    }
}
