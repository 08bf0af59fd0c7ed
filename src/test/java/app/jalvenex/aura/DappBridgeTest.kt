/*
 * Drives MainActivity's dApp bridge under Robolectric. Each test puts a wallet into the activity,
 * and most also open the in-app browser on a fixed origin through a deep link. Requests then go in
 * through the AuraBridge JavaScript interface or straight into onRequest. Answers are read from
 * the last script the shadowed WebView evaluated, held requests from the activity's asking field,
 * and side effects from usos.json, the trusted-site list and the Compose tree. The helpers link,
 * until and delivered are shared by the tests; until idles the main looper on every poll.
 */
package app.jalvenex.aura

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import app.jalvenex.aura.bridge.PendingRequest
import app.jalvenex.aura.identity.recoverPersonal
import app.jalvenex.aura.identity.signEs256k
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.web3j.crypto.Keys
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The dApp bridge: page requests, approvals, did-configuration and links, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DappBridgeTest {
    /**
     * The origin the browser is opened on and that most requests claim; the permission stub also
     * reports it as its origin.
     */
    private val origin = "https://dapp.example"

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun link(a: MainActivity, uri: String) {
        rule.runOnUiThread {
            // onNewIntent is protected on Activity, so it is reached by reflection; calling it on
            // the UI thread hands the running activity a new ACTION_VIEW intent, as a tapped link
            // would.
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(a, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }

    /**
     * Polls for up to 30 seconds. Each poll first runs everything queued on the main looper, so
     * work the activity posted is finished before ok is checked. The description goes into the
     * timeout message.
     */
    private fun until(what: String, ok: () -> Boolean) =
        rule.waitUntil("Nunca: $what", 30_000) { shadowOf(Looper.getMainLooper()).idle(); ok() }

    /** The script that settled the page's request [id]. */
    private fun delivered(a: MainActivity, id: String): String {
        // The id is matched with its quotes, so a script settling "r10" is not taken as the answer
        // to "r1".
        until("respuesta $id") { shadowOf(a.web).lastEvaluatedJavascript.orEmpty().contains("\"$id\"") }
        return shadowOf(a.web).lastEvaluatedJavascript
    }

    /** A wallet whose browser, opened by a link, shows [origin]. */
    private fun withPage(chain: Boolean = false): MainActivity = rule.activity.also { a ->
        rule.runOnUiThread { Wallets.into(a, chain = chain) }
        // The target URL is percent-encoded so its own colon, slashes and query stay inside the
        // url parameter of the aura link.
        link(a, "aura://open?url=" + Uri.encode(origin))
        // web is non-null only once the browser screen exists, so this waits for the link to have
        // opened it.
        until("navegador") { a.web != null }
    }

    @Test
    fun openLinkShowsTheBrowserWhosePageBridgeGetsAccountsAtOnce() {
        val a = withPage()
        // This is the same object the page script would call, so the request goes through the real
        // JavaScript entry point.
        val bridge = shadowOf(a.web).getJavascriptInterface("AuraBridge") as AuraJsBridge
        bridge.request("r1", "eth_accounts", "[]")
        val js = delivered(a, "r1")
        assertTrue(js.contains("true") && js.contains(a.wallet.identity!!.address))
        // eth_accounts needs no approval, so nothing is held for the user.
        assertNull(a.asking)
        // a resource other than camera or microphone is refused, not granted unasked
        var answer = ""
        // A stub PermissionRequest records whether the chrome client called grant or deny.
        shadowOf(a.web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(this@DappBridgeTest.origin)
            override fun getResources(): Array<String> = arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX)
            override fun grant(resources: Array<String>) { answer = "grant" }
            override fun deny() { answer = "deny" }
        })
        assertEquals("deny", answer)
    }

    @Test
    fun personalSignWaitsThenApprovedIsRecoverableAndRefusedIs4001() {
        val a = withPage()
        val message = "Entrar a dapp.example"
        a.onRequest("s1", "personal_sign", JSONArray().put(message).toString(), origin)
        assertEquals("s1", a.asking?.id)
        a.decide(a.asking!!, true)
        // A personal signature is 65 bytes, 130 hex digits after 0x. Recovering it over the same
        // message must give the wallet's address.
        val sig = Regex("0x[0-9a-fA-F]{130}").find(delivered(a, "s1"))!!.value
        assertTrue(recoverPersonal(message, sig).equals(a.wallet.identity!!.address, ignoreCase = true))
        // The approval is written to usos.json asynchronously, so the test waits for the entry.
        until("firma anotada") { File(a.filesDir, "usos.json").let { it.exists() && it.readText().contains("Firma") } }

        a.onRequest("s2", "personal_sign", JSONArray().put(message).toString(), origin)
        a.decide(a.asking!!, false)
        val js = delivered(a, "s2")
        // A refusal settles the request with false and error code 4001.
        assertTrue(js.contains("false") && js.contains("4001"))
        assertNull(a.asking)
    }

    @Test
    fun safeActionAnsweredAtOnceAndUnsafeOneHeld() {
        val a = withPage()
        // wallet.addresses only reads, so it is answered without asking.
        a.onRequest("a1", "jalvenex_action", JSONArray().put("wallet.addresses").toString(), origin)
        assertNull(a.asking)
        assertTrue(delivered(a, "a1").contains(a.wallet.identity!!.address))
        a.onRequest("a2", "jalvenex_action", JSONArray().put("did.setService").put(JSONObject()).toString(), origin)
        assertEquals("a2", a.asking?.id)
        // Half a second of looper time passes with no script settling a2; it stays held until
        // decided.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(shadowOf(a.web).lastEvaluatedJavascript.contains("\"a2\""))
    }

    @Test
    fun didConfigurationVerifiesItsOwnOriginOnlyAndTrustsItAndEachApprovalSaysSo() {
        val a = rule.activity
        rule.runOnUiThread { Wallets.into(a) }
        val did = a.wallet.identity!!.did
        // Port 0 lets the system pick a free port, and mine is the origin this server really has.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val mine = "http://127.0.0.1:${server.address.port}"
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        // The domain-linkage JWT is built by hand from base64url header and payload without
        // padding, joined by a dot. It is then signed over that input with the wallet's own key,
        // so the issuer is the wallet's DID and the credential names mine as its origin.
        val input = b64("""{"alg":"ES256K","typ":"JWT"}""") + "." + b64(JSONObject().put("iss", did).put("sub", did)
            .put("vc", JSONObject().put("type", JSONArray().put("VerifiableCredential").put("DomainLinkageCredential"))
                .put("credentialSubject", JSONObject().put("id", did).put("origin", mine))).toString())
        val body = JSONObject().put("linked_dids", JSONArray().put(input + "." + signEs256k(a.secrets!!.privateKey, input)))
            .toString().toByteArray()
        server.createContext("/.well-known/did-configuration.json") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            assertTrue(a.checkSite(mine).ok)
            assertEquals(did, a.wallet.trustedSites.single { it.origin == mine }.issuerDid)
            val other = a.checkSite("http://localhost:${server.address.port}")
            assertFalse(other.ok)
            assertTrue(other.error!!.contains("origin"))
            assertEquals(1, a.wallet.trustedSites.size)
            // Two requests in a row: the second waits behind the first, and each dialog shows the
            // verified-site line with the short DID above its own message.
            a.onRequest("v1", "personal_sign", JSONArray().put("uno").toString(), mine)
            a.onRequest("v2", "personal_sign", JSONArray().put("dos").toString(), mine)
            fun shows(text: String) = until(text) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            shows("Sitio verificado: ${shortDid(did)}\n\nuno")
            // Refusing the first request must bring up the second.
            rule.runOnUiThread { a.decide(a.asking!!, false) }
            shows("Sitio verificado: ${shortDid(did)}\n\ndos")
        } finally {
            // stop(0) closes the server without delay, also when an assertion failed.
            server.stop(0)
        }
    }

    @Test
    fun linksReachPairingTheRouterAndProposalApproval() {
        val a = withPage()
        // A WalletConnect pairing URI; the test only checks that a toast naming WalletConnect
        // appears.
        link(a, "wc:7f6e504bfad60b485450578e05678ed3@2?relay-protocol=irn&symKey=587d5484ce2a2a6ee3ba1962fdd7e8588e06200c46823bd18fbd67def96ad303")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("WalletConnect"))

        // An https request link is routed into the same approval flow as a page request.
        link(a, "https://wallet.example/aura/request?method=personal_sign&origin=" + Uri.encode(origin) + "&message=hola")
        assertEquals("personal_sign", a.asking?.method)
        a.decide(a.asking!!, false)

        (a.application as AuraApp).queue.enqueue(
            PendingRequest(origin = "https://wc.example", method = "wc_session_proposal", params = JSONArray().put("topic1")))
        // The proposal is put on the app-wide queue directly; pump takes it off and makes it the
        // held request.
        a.pump()
        assertEquals("wc_session_proposal", a.asking?.method)
        a.decide(a.asking!!, true)
        // Approving the proposal records a connection in usos.json. The match stops at Conexi,
        // before the accented letter.
        until("conexión anotada") { File(a.filesDir, "usos.json").let { it.exists() && it.readText().contains("Conexi") } }
        assertNull(a.asking)
    }

    @Test
    fun sentTransactionShowsItsCostAndApprovedAnswersTheHashAndAFailedQuoteCannotBeApproved() {
        val a = withPage(chain = true)
        // A fresh random recipient address.
        val to = "0x" + Keys.getAddress(Keys.createEcKeyPair())
        a.onRequest("t1", "eth_sendTransaction", JSONArray().put(JSONObject().put("to", to).put("value", "1000")).toString(), origin)
        // The quote for the held request is rendered with a total.
        assertTrue(feeText(a.quotePending(a.asking!!)).contains("Total"))
        a.decide(a.asking!!, true)
        val hash = Regex("0x[0-9a-f]{64}").find(delivered(a, "t1"))!!.value
        // The value was sent as the decimal string 1000, and the chain reports it in hex as 0x3e8.
        assertEquals("0x3e8", (LocalChain.rpc("eth_getTransactionByHash", hash) as JSONObject).getString("value"))

        // With value 1.5 the cost cannot be quoted, so the dialog says so and its Aprobar button
        // stays disabled.
        a.onRequest("t2", "eth_sendTransaction", JSONArray().put(JSONObject().put("to", to).put("value", "1.5")).toString(), origin)
        until("costo no calculado") { rule.onAllNodes(hasText("No se pudo calcular el costo", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Aprobar").assertIsNotEnabled()
    }

    @Test
    fun bookmarkToggleRemovesThePageTheBrowserShowsAsSaved() {
        // The temp file is deleted at once, so the store starts with no file on disk.
        val store = FavoriteStore(File.createTempFile("favoritos", ".json").also { it.delete() })
        store.toggle("https://Dapp.example/", "Dapp")
        // The second toggle differs only in host case and the trailing slash, yet it removes the
        // saved entry, so both forms count as the same page.
        assertTrue(store.toggle("https://dapp.example", "Dapp").none { it.url.contains("dapp", ignoreCase = true) })
    }
}
