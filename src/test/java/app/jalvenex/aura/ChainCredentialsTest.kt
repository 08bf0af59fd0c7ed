package app.jalvenex.aura

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Credentials on the local chain, through MainActivity.runAction. */
@RunWith(RobolectricTestRunner::class)
class ChainCredentialsTest {
    @Test
    fun issuedCredentialVerifiesWithItsStatusAndATamperedOneDoesNot() {
        val issuer = Wallets.fresh(chain = true)
        val holder = Wallets.fresh(chain = true)
        val issued = issuer.runAction("vc.issueClaims", JSONObject()
            .put("subject", holder.wallet.identity!!.address)
            .put("claims", JSONObject().put("nombres", "Ana").put("nodeName", "Centro")))
        val jwt = issued.getString("jwt")
        assertTrue(issued.optString("anchorTx").startsWith("0x"))

        val verified = holder.runAction("vc.verify", JSONObject().put("jwt", jwt))
        assertTrue(verified.getBoolean("jwtValid"))
        assertEquals("Active", verified.getString("onChainStatus"))
        assertEquals("Ana", verified.getJSONObject("claims").getString("nombres"))

        val parts = jwt.split(".")
        val tampered = parts[0] + "." + parts[1].dropLast(2) + "AA." + parts[2]
        val bad = holder.runAction("vc.verify", JSONObject().put("jwt", tampered))
        assertFalse(bad.getBoolean("jwtValid"))
    }
}
