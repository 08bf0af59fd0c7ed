/*
 * Opens civic votes on the local chain and checks listing, quoting, casting, reading and
 * sponsor-paid casting through Wallets.act. Eligibility comes from a day-pass credential that the
 * organiser issues and each voter imports, so the outsider wallet, holding none, neither sees the
 * election nor may vote. A second test opens a secret vote with a key and three named seats, which
 * puts it on the electoral board instead of the organization one. Chain errors are checked through
 * the text friendlyChain gives them, input errors through their own message.
 */
package app.jalvenex.aura

import app.jalvenex.aura.protocol.friendlyChain
import org.json.JSONArray
import app.jalvenex.aura.Wallets.act
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Civic votes on the local chain's boards and the stand-in sponsor, through MainActivity.runAction. */
@RunWith(RobolectricTestRunner::class)
class ChainCivicTest {
    private fun MainActivity.address() = wallet.identity!!.address
    /**
     * Stringifies each element, so counts compare as strings.
     */
    private fun JSONArray.list() = (0 until length()).map { get(it).toString() }

    @Test
    fun openListReadCastOnceAndCastThroughTheSponsor() {
        val org = Wallets.fresh(chain = true)
        val voter = Wallets.fresh(chain = true)
        val relayed = Wallets.fresh(chain = true)
        val outsider = Wallets.fresh(chain = true)
        // each voter holds an active day pass from the organiser
        for (v in listOf(voter, relayed)) {
            val jwt = org.act("vc.issueClaims", JSONObject().put("subject", v.address()).put("schemaKey", "jalvenex:DayPass:v1"))
            v.act("vc.import", JSONObject().put("jwt", jwt.getString("jwt")))
        }
        val sponsor = org.act("civic.sponsor").getString("address")
        // civic.sponsor returns the sponsor account recorded in the chain deployment.
        assertEquals(LocalChain.deployment.getJSONObject("sponsor").getString("address"), sponsor)
        val form = JSONObject().put("title", "¿De qué color pintamos el salón?").put("caso", "general")
            .put("opciones", JSONArray(listOf("Verde", "Azul", "Blanco"))).put("paga", "organizacion").put("sponsor", sponsor)
        // quote gets a copy made through toString, so nothing it does to its argument can alter
        // the form then passed to civic.open.
        assertEquals(3, org.act("civic.quote", JSONObject(form.toString())).getJSONArray("lines").length())
        val opened = org.act("civic.open", form)
        val id = opened.getString("id")
        // A form paid by the organization with a sponsor lands on the organization board.
        assertEquals("convocation-organization", opened.getString("board"))

        val listed = voter.act("civic.list").getJSONArray("elections").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .single { it.getString("id") == id }
        assertEquals("¿De qué color pintamos el salón?", listed.getString("title"))
        assertEquals(listOf("Verde", "Azul", "Blanco"), listed.getJSONArray("opciones").list())
        assertTrue(listed.getBoolean("voting") && listed.getBoolean("eligible"))
        assertTrue(listed.getString("sponsor").equals(sponsor, ignoreCase = true))
        // The id appears nowhere in the outsider's list, so an ineligible wallet is not shown the
        // election.
        assertTrue(outsider.act("civic.list").getJSONArray("elections").toString().let { !it.contains(id) })

        val ballot = JSONObject().put("id", id).put("board", "convocation-organization").put("choice", "Azul")
        assertEquals("Registrar voto", voter.act("civic.quoteCast", ballot).getJSONArray("lines").getJSONObject(0).getString("label"))
        assertTrue(voter.act("civic.cast", ballot).getString("txHash").startsWith("0x"))
        // A second identical ballot from the same voter is refused, and friendlyChain turns that
        // error into the user-facing text.
        val duplicate = assertThrows(IllegalStateException::class.java) { voter.act("civic.cast", ballot) }
        assertEquals("Esa opción ya tiene una boleta idéntica. Actualiza CiGo y vuelve a votar.", friendlyChain(duplicate))

        // The copy keeps ballot's choice Azul for the later cases; pagar organizacion has the
        // sponsor send the transaction.
        val relayedTx = relayed.act("civic.cast", JSONObject(ballot.toString()).put("choice", "Verde").put("pagar", "organizacion"))
            .getString("txHash")
        // The sender is read straight from the node by transaction hash, so the check does not
        // rely on the app's own report.
        val from = (LocalChain.rpc("eth_getTransactionByHash", relayedTx) as JSONObject).getString("from")
        assertTrue(from.equals(sponsor, ignoreCase = true))

        val read = voter.act("civic.read", JSONObject().put("id", id).put("board", "convocation-organization"))
        assertTrue(read.getBoolean("voted") && read.getBoolean("exists"))
        // Counts follow the opciones order Verde, Azul, Blanco: relayed voted Verde and voter
        // Azul, giving 1, 1 and 0.
        assertEquals(listOf("1", "1", "0"), read.getJSONArray("conteo").list())
        assertEquals("Votación", read.getString("stage"))

        val notListed = assertThrows(IllegalArgumentException::class.java) {
            // A choice outside opciones is refused as IllegalArgumentException.
            relayed.act("civic.cast", JSONObject(ballot.toString()).put("choice", "Rojo"))
        }
        assertEquals("Esa opción no está en la boleta.", notListed.message)
        val noPass = assertThrows(IllegalStateException::class.java) { outsider.act("civic.cast", ballot) }
        // Only the opening words of the message are checked.
        assertTrue(noPass.message!!.startsWith("Para votar hace falta"))
    }

    @Test
    fun secretVoteKeepsItsSeatsAndKey() {
        val authority = Wallets.fresh(chain = true)
        // The key is 33 bytes in hex: the byte 02 followed by 32 bytes of 5a.
        val key = "0x02" + "5a".repeat(32)
        // Giving llave and asientos and no paga opens the vote on the electoral board.
        val opened = authority.act("civic.open", JSONObject().put("title", "Consulta").put("opciones", JSONArray(listOf("Sí", "No")))
            .put("llave", key).put("asientos", JSONArray(listOf("Ana", "Luis", "Eva"))))
        assertEquals("convocation-electoral", opened.getString("board"))
        val id = opened.getString("id")
        val listed = authority.act("civic.list").getJSONArray("elections").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .single { it.getString("id") == id }
        assertTrue(listed.getBoolean("secret"))
        // detail joins the seat names with a middle dot after "Asientos: ".
        assertEquals("Asientos: Ana · Luis · Eva", listed.getString("detail"))
        val read = authority.act("civic.read", JSONObject().put("id", id).put("board", "convocation-electoral"))
        // With the key stored, read reports sealReady and returns the key as it was given.
        assertTrue(read.getBoolean("sealReady"))
        assertEquals(key, read.getString("publicKey"))
        val bad = assertThrows(IllegalArgumentException::class.java) {
            // The same key without asientos is refused, so the seats are required.
            authority.act("civic.open", JSONObject().put("title", "Otra").put("opciones", JSONArray(listOf("Sí", "No"))).put("llave", key))
        }
        assertEquals("Nombra los tres asientos antes de convocar.", bad.message)
    }
}
