package app.jalvenex.aura

import app.jalvenex.aura.identity.AuraIdentity
import app.jalvenex.aura.identity.importPrivateKey
import app.jalvenex.aura.vault.WalletFile
import app.jalvenex.aura.vault.encryptSecrets
import java.util.IdentityHashMap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import org.json.JSONObject
import org.robolectric.Robolectric
import org.web3j.crypto.Keys
import org.web3j.utils.Numeric

/** Open wallets for tests: a started MainActivity holding an identity, on the local chain if asked. */
object Wallets {
    const val PASSWORD = "prueba segura 1"

    fun open(identity: AuraIdentity, chain: Boolean = false): MainActivity =
        // not made visible: the Compose content of a shown activity outlives its test and keeps a later
        // test's Compose from going idle
        into(Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get(), identity, chain)

    /** Opens [identity] in [activity] (a test rule's, say), pointed at the local chain if asked. */
    fun into(activity: MainActivity, identity: AuraIdentity = random(), chain: Boolean = false): MainActivity {
        activity.save(WalletFile())
        activity.saveIdentity(identity.public, encryptSecrets(identity.secrets, PASSWORD), identity.secrets, PASSWORD, 0)
        if (chain) {
            LocalChain.fund(identity.public.address)
            activity.runAction("settings.sync", LocalChain.sync)
        }
        files[activity] = activity.store.load()
        return activity
    }

    // All the wallets of one test share the app's one wallet file: each puts its own back first.
    private val files = IdentityHashMap<MainActivity, WalletFile>()

    /** runAction as this wallet, when several wallets take turns in one test. */
    fun MainActivity.act(action: String, payload: JSONObject = JSONObject()): JSONObject {
        files[this]?.let { if (store.load() != it) save(it) }
        return runAction(action, payload).also { files[this] = store.load() }
    }

    /** A wallet with a fresh random key. */
    fun fresh(chain: Boolean = false): MainActivity = open(random(), chain)

    private fun random() = importPrivateKey(Numeric.toHexStringWithPrefixZeroPadded(Keys.createEcKeyPair().privateKey, 64), "hardhat")
}

/** Waits until some node shows [text] (a part of it is enough). */
fun AndroidComposeTestRule<*, *>.waitFor(text: String, timeoutMillis: Long = 60_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
