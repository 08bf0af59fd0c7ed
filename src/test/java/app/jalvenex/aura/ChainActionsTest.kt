/*
 * Drives wallet, DID, name, DisCO and attester actions end to end against the local chain, each
 * through Wallets.act with a JSONObject built from key-value pairs. Every test takes new wallets
 * from Wallets.fresh(chain = true), so balances start from the same funded amount. Name labels and
 * node names carry a System.nanoTime suffix to stay distinct between tests. Refusals are told
 * apart by exception type: IllegalArgumentException for input such as an empty label or a tip to
 * oneself, IllegalStateException for calls such as registering a taken name. Addresses are
 * compared without regard to letter case.
 */
package app.jalvenex.aura

import app.jalvenex.aura.protocol.EthRpc
import app.jalvenex.aura.protocol.asciiBytes32
import app.jalvenex.aura.protocol.encode
import org.json.JSONArray
import app.jalvenex.aura.Wallets.act
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.generated.Uint256
import java.math.BigInteger
import java.net.ServerSocket

/** Wallet, DID, names, DisCO and attester actions on the local chain, through MainActivity.runAction. */
@RunWith(RobolectricTestRunner::class)
class ChainActionsTest {
    /**
     * Reads the address of the identity the activity holds; the !! fails the test at once if no
     * identity has been saved.
     */
    private fun MainActivity.address() = wallet.identity!!.address
    /**
     * Puts the pairs into one JSONObject in argument order, so a repeated key keeps its last
     * value, and hands it with the action name to Wallets.act.
     */
    private fun MainActivity.run(action: String, vararg pairs: Pair<String, Any>) =
        act(action, JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } })
    /**
     * Lists the array's elements as JSONObjects, failing if any element is not an object.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun walletBalanceSendAndIncoming() {
        val from = Wallets.fresh(chain = true)
        val to = Wallets.fresh(chain = true)
        assertEquals("1000000", from.run("wallet.balance").getString("formatted"))
        // The value is in the smallest unit: 1500000000000000000 is 1.5 × 10^18, and the
        // receiver's balance below goes from 1000000 to 1000001.5, which shows 18 decimals.
        val sent = from.run("wallet.send", "to" to to.address(), "value" to "1500000000000000000")
        assertTrue(sent.getLong("block") > 0)
        // The sender also pays feeWei, so only the receiver's balance can be checked for the exact
        // sum.
        assertTrue(BigInteger(sent.getString("feeWei")) > BigInteger.ZERO)
        assertEquals("1000001.5", to.run("wallet.balance").getString("formatted"))
        // fromBlock 0 scans from the start of the chain, and single also fails the test if the
        // transfer is listed twice.
        val row = to.run("wallet.incoming", "fromBlock" to 0).getJSONArray("rows").objects()
            .single { it.getString("hash") == sent.getString("txHash") }
        // The two sides may write the address in different letter case.
        assertTrue(row.getString("from").equals(from.address(), ignoreCase = true))
        assertEquals("1.5", row.getString("formatted"))
        // the sender's own transfer is not incoming for it
        assertTrue(from.run("wallet.incoming", "fromBlock" to 0).getJSONArray("rows").objects()
            .none { it.getString("hash") == sent.getString("txHash") })
    }

    @Test
    fun aNetworkThatRefusesTheConnectionIsRetriedAndThenSaysItDidNotAnswer() {
        // Binding to port 0 takes a free port, and use closes the socket at once, so nothing
        // listens there and each connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        // The refused connection surfaces from chainId as an IllegalStateException whose message
        // is the user-facing text checked next.
        val e = assertThrows(IllegalStateException::class.java) { EthRpc("http://127.0.0.1:$port").chainId() }
        assertEquals("La red no contestó. Espera un momento y vuelve a intentar.", e.message)
    }

    @Test
    fun didServicesDelegatesAndName() {
        val me = Wallets.fresh(chain = true)
        val other = Wallets.fresh(chain = true)
        // Type and key together name the service; clearService below takes the same pair to remove
        // it.
        me.run("did.setService", "type" to "LinkedDomains", "key" to "main", "serviceEndpoint" to "https://aura.test")
        val service = me.run("did.services").getJSONArray("services").objects().single()
        assertEquals("LinkedDomains", service.getString("type"))
        assertEquals("https://aura.test", service.getString("serviceEndpoint"))
        assertTrue(service.getString("id").endsWith("#service-LinkedDomains.main"))
        me.run("did.clearService", "type" to "LinkedDomains", "key" to "main")
        // Another wallet reads by the DID string, so the result comes from the chain, not from the
        // writer's own state.
        val cleared = other.run("did.services", "did" to "did:jalvenex:hardhat:" + me.address())
        assertEquals(0, cleared.getJSONArray("services").length())
        // attributeCount is 1 even though no service is left, so it does not follow the live
        // service list.
        assertEquals(1, cleared.getInt("attributeCount"))

        // a "svc" delegate may write the identity's services until it is revoked
        val setByDelegate = encode("setAttribute", listOf(Address(me.address()), asciiBytes32("did/svc/Chat"),
            DynamicBytes("""{"type":"Chat","serviceEndpoint":"x"}""".toByteArray()), Uint256(3600)))
        me.run("did.addDelegate", "delegate" to other.address())
        // With a data field, wallet.send carries arbitrary calldata; the DIDRegistry address comes
        // from the address book in LocalChain.sync.
        other.run("wallet.send", "to" to LocalChain.sync.getJSONObject("addresses").getString("DIDRegistry"), "data" to setByDelegate)
        assertEquals("Chat", me.run("did.services").getJSONArray("services").objects().single().getString("type"))
        me.run("did.revokeDelegate", "delegate" to other.address())
        // Once the delegate is revoked, the very same calldata is refused and wallet.send throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            other.run("wallet.send", "to" to LocalChain.sync.getJSONObject("addresses").getString("DIDRegistry"), "data" to setByDelegate)
        }

        // An address with no name attribute yields an empty string rather than a missing key.
        assertEquals("", other.run("did.name", "address" to me.address()).getString("name"))
        // The name goes in as the UTF-8 bytes of the string, so the accented letter checks that
        // reading decodes it back intact.
        val setName = encode("setAttribute", listOf(Address(me.address()), asciiBytes32("did/name"),
            DynamicBytes("Ana Pérez".toByteArray()), Uint256(3600)))
        me.run("wallet.send", "to" to LocalChain.sync.getJSONObject("addresses").getString("DIDRegistry"), "data" to setName)
        assertEquals("Ana Pérez", other.run("did.name", "address" to me.address()).getString("name"))
        // publishedName, given the address and its DID, returns the same value as did.name.
        assertEquals("Ana Pérez", other.publishedName(me.address(), "did:jalvenex:hardhat:" + me.address()))
    }

    @Test
    fun namesRegisterResolveReleaseAndATakenNameIsRefused() {
        val owner = Wallets.fresh(chain = true)
        val rival = Wallets.fresh(chain = true)
        val label = "ana" + System.nanoTime()
        // The fee is 10^16 in the smallest unit, 0.01 at the 18 decimals seen in the balances.
        assertEquals("10000000000000000", owner.run("name.register", "label" to label).getString("fee"))
        // The lookup gets a leading space, an @ and upper case and still finds the owner, so
        // resolve normalizes all three.
        val resolved = rival.run("name.resolve", "label" to " @" + label.uppercase())
        assertTrue(resolved.getString("address").equals(owner.address(), ignoreCase = true))
        assertTrue(resolved.getString("did").endsWith(resolved.getString("address")))
        // A taken label fails as IllegalStateException, while an empty one is refused as
        // IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { rival.run("name.register", "label" to label) }
        assertThrows(IllegalArgumentException::class.java) { rival.run("name.register", "label" to "") }
        owner.run("name.release", "label" to label)
        val released = rival.run("name.resolve", "label" to label)
        // A released label resolves to the zero address, and the result then has no did key at
        // all.
        assertEquals("0x0000000000000000000000000000000000000000", released.getString("address"))
        assertFalse(released.has("did"))
    }

    @Test
    fun discoLifecycle() {
        val gov = Wallets.fresh(chain = true)
        val member = Wallets.fresh(chain = true)
        val name = "Taller " + System.nanoTime()
        // seed is in whole units, unlike wallet.send's value: "0.5" comes back as seedWei
        // 500000000000000000, 0.5 × 10^18.
        assertEquals("500000000000000000", gov.run("disco.create", "name" to name, "seed" to "0.5").getString("seedWei"))
        val mine = gov.run("disco.mine").getJSONArray("nodes").objects().single { it.getString("name") == name }
        assertTrue(mine.getBoolean("governance"))
        // memberCount is a string; the creator is the node's only member at first.
        assertEquals("1", mine.getString("memberCount"))
        val node = mine.getString("address")

        gov.run("disco.member.add", "node" to node, "account" to member.address())
        // Tips name the node and the receiver and take a decimal value in whole units.
        gov.run("disco.tip", "node" to node, "to" to member.address(), "value" to "0.01")
        val e = assertThrows(IllegalArgumentException::class.java) {
            gov.run("disco.tip", "node" to node, "to" to gov.address(), "value" to "0.01")
        }
        assertEquals("No puedes tiparte a ti mismo", e.message)
        member.run("disco.contribute", "node" to node, "value" to "0.2")
        // periodId 0 is the period disco.scores reports as current below.
        member.run("disco.harvest", "node" to node, "periodId" to "0")
        val scores = gov.run("disco.scores", "node" to node, "account" to member.address())
        // After one tip from gov and one contribution of 0.2 by the member, love and care are each
        // 1 and the period is still 0.
        assertEquals(listOf("1", "1", "0"), listOf("love", "care", "currentPeriod").map { scores.getString(it) })
        // disco.mine lists the node for the member too, now with two members and without
        // governance.
        val asMember = member.run("disco.mine").getJSONArray("nodes").objects().single { it.getString("address") == node }
        assertEquals("2", asMember.getString("memberCount"))
        assertEquals("1", asMember.getString("livelihood"))
        assertFalse(asMember.getBoolean("governance"))

        // The treasury is funded before distribute runs for period 0.
        gov.run("wallet.send", "to" to LocalChain.sync.getJSONObject("addresses").getString("ProtocolTreasury"), "value" to "1000")
        assertTrue(gov.run("disco.distribute", "periodId" to "0").getString("tx").startsWith("0x"))
        // Only the governing wallet may dissolve; the member's attempt throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { member.run("disco.dissolve", "node" to node) }
        gov.run("disco.dissolve", "node" to node)
        // A dissolved node no longer appears in its governor's list.
        assertTrue(gov.run("disco.mine").getJSONArray("nodes").objects().none { it.getString("address") == node })
    }

    @Test
    fun attesterJoinAndIsAuthorized() {
        val attester = Wallets.fresh(chain = true)
        // Without an address field the check applies to the caller's own address.
        fun authorized(key: String) = attester.run("attester.isAuthorized", "schemaKey" to key).getBoolean("authorized")
        assertFalse(authorized("jalvenex:Member:v1"))
        // With no stake given, joining stakes 100000000000000000, 0.1 at 18 decimals.
        assertEquals("100000000000000000", attester.run("attester.join", "schemaKey" to "jalvenex:Member:v1").getString("stake"))
        assertTrue(authorized("jalvenex:Member:v1"))
        // Authorization is per schema key, so joining Member grants nothing for Elector.
        assertFalse(authorized("jalvenex:Elector:v1"))
        // "11" repeated 20 times gives a 40-hex-digit address that never joined.
        assertFalse(attester.run("attester.isAuthorized", "schemaKey" to "jalvenex:Member:v1", "address" to "0x" + "11".repeat(20))
            .getBoolean("authorized"))
        // An unknown schema key and an Elector join with stake "1" both fail as
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { attester.run("attester.join", "schemaKey" to "jalvenex:Nada:v1") }
        assertThrows(IllegalStateException::class.java) { attester.run("attester.join", "schemaKey" to "jalvenex:Elector:v1", "stake" to "1") }
    }
}
