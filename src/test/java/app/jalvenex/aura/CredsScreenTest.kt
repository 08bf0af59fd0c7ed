/*
 * Exercises the Credenciales section with Compose test nodes on a wallet that openCreds saves,
 * funds on the local chain and syncs. Credentials arrive by vc.issueClaims, by pasted links, or by
 * writing the store directly and then invoking DoorSession.onCredential. Waits allow up to 90
 * seconds for results that depend on the chain. The last test skips the screen and feeds a share
 * response straight to dispatchIncoming with a given challenge.
 */
package app.jalvenex.aura

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.jalvenex.aura.identity.importPrivateKey
import app.jalvenex.aura.protocol.issueJwt
import app.jalvenex.aura.protocol.shareMessage
import app.jalvenex.aura.vault.StoredCredential
import app.jalvenex.aura.vault.encryptSecrets
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Keys
import org.web3j.utils.Numeric

/** The credentials section on the local chain, through MainActivity and its screens. */
@RunWith(RobolectricTestRunner::class)
class CredsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A fresh random key written as 64 hex digits with leading zeros, so it always has full
     * length.
     */
    private fun key() = Numeric.toHexStringWithPrefixZeroPadded(Keys.createEcKeyPair().privateKey, 64)

    /** Opens the rule's activity on a fresh funded wallet and goes into the section. */
    private fun openCreds(): MainActivity {
        val id = importPrivateKey(key(), "hardhat")
        val activity = rule.activity
        // saveIdentity runs on the UI thread; the new address is then funded and the activity
        // synced to the local chain.
        rule.runOnUiThread { activity.saveIdentity(id.public, encryptSecrets(id.secrets, Wallets.PASSWORD), id.secrets, Wallets.PASSWORD, 0) }
        LocalChain.fund(id.public.address)
        activity.runAction("settings.sync", LocalChain.sync)
        rule.waitFor("Credenciales", 90_000)
        // The first node with that text is clicked, as the label can appear more than once.
        rule.onAllNodes(hasText("Credenciales")).onFirst().performClick()
        rule.waitFor("Pega un enlace", 90_000)
        return activity
    }

    private fun paste(text: String) {
        // Pastes into the first editable field and presses the first Leer button.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
        rule.onAllNodes(hasText("Leer")).onFirst().performClick()
    }

    @Test
    fun issuedCredentialShowsWithItsClaimsAndAPastedShareLinkImports() {
        val activity = openCreds()
        val me = activity.wallet.identity!!.address
        activity.runAction("vc.issueClaims", JSONObject().put("subject", me)
            .put("claims", JSONObject().put("nombres", "Ana").put("nodeName", "Centro")))
        rule.waitFor("Nombres: Ana", 90_000)
        rule.waitFor("Nodo: Centro", 90_000)

        // A credential for this wallet from another random issuer, imported by the pasted share
        // link.
        val (jwt, _) = issueJwt(key(), "hardhat", me, JSONObject().put("grade", "Tercero"), "jalvenex:School:v1", null)
        paste(shareLink(jwt))
        rule.waitFor("Credencial guardada", 90_000)
        rule.waitFor("Grado: Tercero", 90_000)
        // The store now holds the issued credential and the imported one.
        assertEquals(2, activity.store.load().credentials.size)

        // The subject 0x followed by forty 1s is not this wallet, so the import is refused.
        val other = issueJwt(key(), "hardhat", "0x" + "1".repeat(40), JSONObject(), "jalvenex:School:v1", null).first
        paste(shareLink(other))
        rule.waitFor("Esta credencial es de otra identidad.", 90_000)
    }

    @Test
    fun requestLinkOpensAltaThatIssuesADeliveryOpensEntregaAndARetoOpensPresentar() {
        val activity = openCreds()
        val did = "did:jalvenex:hardhat:0x" + "2".repeat(40)
        // A request link opens issuance for the given DID.
        paste(requestLink(did, "jalvenex:Member:v1"))
        rule.waitFor("Para mí", 90_000)
        rule.waitFor(did, 90_000)
        // issueSubject stays empty; the subject comes from the link.
        assertEquals("", activity.issueSubject)
        // The fourth editable field takes the claims as key=value text.
        rule.onAllNodes(hasSetTextAction())[3].performTextInput("nombres=Luis")
        rule.onAllNodes(hasText("Cotizar")).onFirst().performScrollTo().performClick()
        rule.waitFor("Total", 90_000)
        rule.onAllNodes(hasText("Emitir")).onFirst().performScrollTo().performClick()
        rule.waitFor("Credencial emitida", 90_000)
        val issued = activity.store.load().credentials.single()
        assertEquals(did, issued.subjectDid)

        val me = activity.wallet.identity!!.address
        val (jwt, hash) = issueJwt(key(), "hardhat", me, JSONObject().put("grade", "Quinto"), "jalvenex:School:v1", null)
        // The store is overwritten with a single School credential.
        activity.store.save(activity.store.load().copy(credentials = listOf(StoredCredential(hash, jwt, hash, "jalvenex:School:v1", "", "", "Escuela", ""))))
        // Invoking the callback makes the screen show what was written to the store.
        DoorSession.onCredential!!.invoke()
        rule.waitFor("Grado: Quinto", 90_000)
        // Showing the delivered credential closes the issuance view.
        assertTrue(rule.onAllNodes(hasText("Para mí")).fetchSemanticsNodes().isEmpty())
        // The issued hash is recorded in the vistas set of the cigo-creds preferences.
        assertTrue(issued.credHash in activity.getSharedPreferences("cigo-creds", 0).getStringSet("vistas", null).orEmpty())
        // 32 hex digits with no place open the challenge under the default place Puesto.
        paste("cigo:reto:" + "ab".repeat(16))
        rule.waitFor("Reto de Puesto", 90_000)
        // The credential list leaves the screen while the challenge is shown.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Grado: Quinto")).fetchSemanticsNodes().isEmpty() }
        // Back from here returns to the screen with Ajustes y respaldo and does not finish the
        // activity.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor("Ajustes y respaldo")
        assertFalse(activity.isFinishing)
    }

    @Test
    fun shareProofWithChosenClaimsPassesCheckShareAndAChangedOneFails() {
        // Needs no screen, only a wallet on the chain.
        val activity = Wallets.fresh(chain = true)
        val me = activity.wallet.identity!!.address
        val claims = JSONObject().put("nombres", "Ana").put("fullName", "Ana Pérez").put("sectionId", "7")
        val hash = activity.runAction("vc.issueClaims", JSONObject().put("subject", me).put("claims", claims)).getString("credHash")
        val reto = "0f".repeat(16)
        // The message is signed over the challenge with 0x, while dispatchIncoming below gets it
        // without.
        val sig = activity.runAction("sign.payload", JSONObject().put("message", shareMessage("0x$reto", hash))).getString("signature")
        // Only nombres is asked for; the name is passed on its own.
        val response = presentResponse(hash, sig, disclosedKeys(listOf("nombres"), claims), "Ana Pérez", claims)
        // The first callback runs its block at once and the others do nothing; reto is the
        // challenge the response must answer.
        fun check(text: String) = dispatchIncoming(activity, text, { it() }, { _, _ -> }, {}, {}, reto)
        val ok = check(response)
        // Disclosed nombres and the name show, and the undisclosed sectionId does not.
        assertTrue(ok, ok.startsWith("Cuadra") && "Nombres: Ana" in ok && "Nombre: Ana Pérez" in ok && "Sección" !in ok)
        // The hash's first two hex digits become aa, or bb if the first is already a, so the hash
        // always changes: 0x3f... becomes 0xaa..., 0xa1... becomes 0xbb....
        val tampered = response.replaceFirst("cigo:ok:" + hash.removePrefix("0x").take(2), "cigo:ok:" + if (hash[2] == 'a') "bb" else "aa")
        // Only the first line of the result is checked.
        assertEquals("La credencial no está en la cadena.", check(tampered).lines().first())
        // Checked against a different challenge, the same response is refused as another
        // identity's signature.
        assertEquals("La firma es de otra identidad.", dispatchIncoming(activity, response, { it() }, { _, _ -> }, {}, {}, "1".repeat(32)).lines().first())
    }
}
