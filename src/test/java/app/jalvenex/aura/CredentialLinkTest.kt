/*
 * Pairs each link or QR writer from CredentialLink.kt with its reader and checks that values come
 * back with trimming, letter case and URL decoding applied. Each reader is also fed text of
 * another kind and must return null or throw instead of misreading it.
 */
package app.jalvenex.aura

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each reader of CredentialLink.kt reads back what its writer builds and refuses other kinds. */
@RunWith(RobolectricTestRunner::class)
class CredentialLinkTest {
    private val address = "0x2c7536e3605d9c16a7a3d7b1898e529396a65c23"
    private val hash = "0x" + "ab".repeat(32)
    private val signature = "0x" + "cd".repeat(65)
    private val jwt = "eyJhbGciOiJFUzI1NksifQ.eyJzdWIiOiJ4In0.c2ln"

    @Test
    fun subjectAddressTakesAnAddressOrADid() {
        // Surrounding spaces are trimmed, and a DID gives its last segment when that segment is an
        // address.
        assertEquals(address, subjectAddress(" $address "))
        assertEquals(address, subjectAddress("did:jalvenex:hardhat:$address"))
        assertThrows(IllegalArgumentException::class.java) { subjectAddress("did:jalvenex:hardhat:Ana") }
    }

    @Test
    fun retoLinkAndCodeAreReadAndOtherTextIsNot() {
        // The challenge is 32 hex digits in upper case, while place and return are URL-encoded.
        val link = "https://verifica.example/cigo/reto?challenge=0x" + "AB12".repeat(8) + "&place=Caseta%201&return=https%3A%2F%2Fverifica.example%2Fok"
        // The challenge comes back lower case without 0x, and %20 decodes to a space.
        assertEquals("ab12".repeat(8) to "Caseta 1", parseReto(link))
        assertEquals("https://verifica.example/ok", replyReturn(link))
        // An http return address gives an empty string; only https is kept.
        assertEquals("", replyReturn(link.replace("https%3A", "http%3A")))
        // The short cigo:reto form carries no place, so Puesto is used.
        assertEquals("ab12".repeat(8) to "Puesto", parseReto("cigo:reto:" + "ab12".repeat(8)))
        // Sixteen hex digits are too short for a challenge.
        assertNull(parseReto("cigo:reto:" + "ab12".repeat(4)))
        assertNull(parseReto(credentialQrText(hash)))
    }

    @Test
    fun presentResponseIsReadBackWithItsDisclosedClaims() {
        val claims = JSONObject().put("nombres", "Ana").put("fullName", "Ana Pérez").put("photo", "x").put("sectionId", "12")
        // The unknown key is dropped, sectionId stays out, and fullName is added even though only
        // nombres and photo were asked for.
        val keys = disclosedKeys(listOf("nombres", "photo", "no válido"), claims)
        assertEquals(setOf("nombres", "photo", "fullName"), keys.toSet())
        // The hash has upper-case hex letters and the name a double space.
        val proof = parseShareQr(presentResponse(hash.uppercase().replace("0X", "0x"), signature, keys, "Ana  Pérez", claims))!!
        // credHash comes back in lower case.
        assertEquals(hash, proof.credHash)
        assertEquals(signature, proof.signature)
        // Keys come back sorted.
        assertEquals(listOf("fullName", "nombres", "photo"), proof.keys)
        // photo is a disclosed key yet is not among the fields.
        assertEquals(mapOf("fullName" to "Ana Pérez", "nombres" to "Ana"), proof.fields)
        // Given only a name, fullName is the single field.
        assertEquals(mapOf("fullName" to "Ana Pérez"), parseShareQr(presentResponse(hash, signature, name = "Ana Pérez"))!!.fields)
        assertNull(parseShareQr(shareLink(jwt)))
        // A signature of ten bytes is not accepted as a proof.
        assertNull(parseShareQr("cigo:ok:${"ab".repeat(32)}:${"cd".repeat(10)}:"))
    }

    @Test
    fun requestAndRenewLinksAndCredentialLinksAreReadBack() {
        val did = "did:jalvenex:hardhat:$address"
        assertEquals(did to "jalvenex:Member:v1", parseRequest(requestLink(did, "jalvenex:Member:v1")))
        // A renewal link reads as the same request.
        assertEquals(did to "jalvenex:Member:v1", parseRequest(renewLink(did, "jalvenex:Member:v1", "Ana")))
        assertNull(parseRequest(shareLink(jwt)))
        assertEquals(jwt, extractJwt(shareLink(jwt)))
        // The jwt parameter is found among other query parameters of any host.
        assertEquals(jwt, extractJwt("https://viejo.example/cigo?x=1&jwt=$jwt&y=2"))
        assertEquals(jwt, resolveClaim(" $jwt "))
        // The QR text is cigo:cred: followed by the hash in lower case without 0x.
        assertEquals("cigo:cred:" + "ab".repeat(32), credentialQrText(hash.uppercase().replace("0X", "0x")))
        // A request link is not a credential, so resolveClaim throws.
        assertThrows(IllegalArgumentException::class.java) { resolveClaim(requestLink(did, "x")) }
    }
}
