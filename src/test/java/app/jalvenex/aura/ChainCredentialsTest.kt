/*
 * Issues credentials on the local chain and checks verification, share proofs, revocation and
 * document anchoring through Wallets.act. The issue helper has an issuer wallet write a credential
 * for a holder's address, and its credHash then keys the share checks, the revocation and the
 * watch list. Share proofs are personal signatures over shareMessage(challenge, credHash).
 * Document proofs sign a documentStatement that is also written as transaction data and then
 * checked by doc.verify. Results come back as flags and Spanish texts read by key.
 */
package app.jalvenex.aura

import app.jalvenex.aura.identity.personalSign
import app.jalvenex.aura.protocol.documentStatement
import app.jalvenex.aura.protocol.shareMessage
import app.jalvenex.aura.Wallets.act
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.utils.Numeric

/** Credentials and document proofs on the local chain, through MainActivity.runAction. */
@RunWith(RobolectricTestRunner::class)
class ChainCredentialsTest {
    private fun MainActivity.address() = wallet.identity!!.address
    /**
     * The claims hold only nombres and no schemaKey is passed.
     */
    private fun issue(issuer: MainActivity, holder: MainActivity) = issuer.act("vc.issueClaims", JSONObject()
        .put("subject", holder.address()).put("claims", JSONObject().put("nombres", "Ana")))

    @Test
    fun issuedCredentialVerifiesWithItsStatusAndATamperedOneDoesNot() {
        val issuer = Wallets.fresh(chain = true)
        val holder = Wallets.fresh(chain = true)
        val issued = issuer.act("vc.issueClaims", JSONObject()
            .put("subject", holder.wallet.identity!!.address)
            .put("claims", JSONObject().put("nombres", "Ana").put("nodeName", "Centro")))
        val jwt = issued.getString("jwt")
        // optString gives an empty string when anchorTx is missing, so the check fails instead of
        // throwing.
        assertTrue(issued.optString("anchorTx").startsWith("0x"))

        val verified = holder.act("vc.verify", JSONObject().put("jwt", jwt))
        assertTrue(verified.getBoolean("jwtValid"))
        assertEquals("Active", verified.getString("onChainStatus"))
        assertEquals("Ana", verified.getJSONObject("claims").getString("nombres"))

        val parts = jwt.split(".")
        // Cutting the payload's last two characters and appending AA changes the signed part but
        // keeps three segments, so only the signature check can catch it.
        val tampered = parts[0] + "." + parts[1].dropLast(2) + "AA." + parts[2]
        val bad = holder.act("vc.verify", JSONObject().put("jwt", tampered))
        // A signature that does not match comes back as jwtValid false, not as an exception.
        assertFalse(bad.getBoolean("jwtValid"))
    }

    @Test
    fun shareCheckRevokeAndWatch() {
        val issuer = Wallets.fresh(chain = true)
        val holder = Wallets.fresh(chain = true)
        val credHash = issue(issuer, holder).getString("credHash")
        // Challenge and hash stay the same on each call, so only the signing wallet varies.
        fun share(by: MainActivity) = issuer.act("vc.checkShare", JSONObject().put("credHash", credHash)
            .put("challenge", "reto-1").put("signature", personalSign(by.secrets!!.privateKey, shareMessage("reto-1", credHash))))
        val shared = share(holder)
        assertTrue(shared.getBoolean("ok"))
        assertTrue(shared.getString("attester").equals(issuer.address(), ignoreCase = true))
        // A proof signed by the issuer instead of the holder is refused with a text, not an
        // exception.
        assertEquals("La firma es de otra identidad.", share(issuer).getString("text"))

        val quote = issuer.act("vc.quoteRevoke", JSONObject().put("credHash", credHash))
        assertEquals("Revocar la credencial", quote.getJSONArray("lines").getJSONObject(0).getString("label"))
        // Only the issuer may revoke; the holder's attempt throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { holder.act("vc.revoke", JSONObject().put("credHash", credHash)) }
        issuer.act("vc.revoke", JSONObject().put("credHash", credHash))
        assertEquals("La credencial está revocada.", share(holder).getString("text"))
        // A credential already revoked can no longer be quoted for revocation.
        val again = assertThrows(IllegalArgumentException::class.java) {
            issuer.act("vc.quoteRevoke", JSONObject().put("credHash", credHash))
        }
        assertEquals("Ya está revocada.", again.message)
        val never = assertThrows(IllegalArgumentException::class.java) {
            // A 32-byte hash that was never issued gets a different refusal.
            issuer.act("vc.quoteRevoke", JSONObject().put("credHash", "0x" + "12".repeat(32)))
        }
        assertEquals("Esta credencial no está activa en la red.", never.message)
        // This credential is first in the issuer's watch list, and after revoke its status reads
        // 2.
        val row = issuer.act("vc.watch").getJSONArray("rows").getJSONObject(0)
        assertEquals(credHash, row.getString("credHash"))
        assertEquals(2, row.getInt("status"))
    }

    @Test
    fun anchoredDocumentVerifiesAndAnotherWriterDoesNot() {
        val issuer = Wallets.fresh(chain = true)
        val holder = Wallets.fresh(chain = true)
        val issued = issue(issuer, holder)
        // 64 hex digits, the length of a SHA-256 digest.
        val sha = "ab".repeat(32)
        // The statement binds the file name, its hash, the credential hash and the key type into
        // one text that the holder signs.
        val message = documentStatement("Contrato.pdf", sha, issued.getString("credHash"), "secp256k1")
        val signature = personalSign(holder.secrets!!.privateKey, message)
        // Anchoring sends a transaction to the sender's own address with the statement's UTF-8
        // bytes as hex data.
        fun anchor(by: MainActivity) = by.act("wallet.send", JSONObject().put("to", by.address())
            .put("data", Numeric.toHexString(message.toByteArray()))).getString("txHash")
        // fileHash equals sha256 and fileChecked is true, so the file comparison passes; the
        // holder's signature is the same for both anchors.
        fun verify(tx: String) = issuer.act("doc.verify", JSONObject().put("kind", "documento").put("message", message)
            .put("signature", signature).put("sha256", sha).put("fileHash", sha).put("fileChecked", true)
            .put("credential", issued.getString("jwt")).put("tx", tx))
        val ok = verify(anchor(holder))
        assertEquals(listOf(true, true, true, true, true), listOf("jwtValid", "fileMatch", "messageOk", "signatureOk", "anchorOk").map { ok.getBoolean(it) })
        assertEquals("Active", ok.getString("onChainStatus"))
        assertTrue(ok.getLong("chainAt") > 0)
        // The holder signed the statement, so an anchor written by the issuer gives anchorOk false
        // and the reason in anchorError.
        val other = verify(anchor(issuer))
        assertFalse(other.getBoolean("anchorOk"))
        assertEquals("La transacción la escribió otra cuenta.", other.getString("anchorError"))
    }
}
