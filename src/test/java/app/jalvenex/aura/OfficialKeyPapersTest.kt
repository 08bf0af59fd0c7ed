/*
 * Opens an official key from an RSA-2048 certificate and key built in memory, then exercises it on
 * the local chain. The paper test signs a file and checks it with the same bytes and with one
 * changed byte. It also saves the paper record and reads it back. The seat test stores the key's
 * holder on chain and releases it. The last test covers openOfficialKey's refusals. Every test
 * makes new keys with pair(), so no key carries over between tests.
 */
package app.jalvenex.aura

import app.jalvenex.aura.protocol.openOfficialKey
import app.jalvenex.aura.vault.decryptSecrets
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The official key (a test certificate and key made here), papers signed with it and its seat, on the local chain. */
@RunWith(RobolectricTestRunner::class)
class OfficialKeyPapersTest {
    private fun pair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun cert(keys: KeyPair): ByteArray {
        // Truncates to whole seconds, e.g. 1234567 ms becomes 1234000, the resolution X.509 times
        // encode. The same value doubles as the serial number.
        val now = System.currentTimeMillis() / 1000 * 1000
        // Issuer and subject use the same name, so the certificate is self-signed by the key it
        // certifies.
        val name = X500Name("CN=ANA PEREZ LOPEZ,2.5.4.45=PELA800101AB1")
        // The certificate is valid from one day (86_400_000 ms) before now until 365 days after.
        return JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000), Date(now + 365L * 86_400_000), name, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)).encoded
    }

    /**
     * Encrypts the private key as PKCS#8 under password-based SHA1/3DES. content is the DER of the
     * encrypted key info.
     */
    private fun keyFile(keys: KeyPair, password: String): ByteArray =
        JcaPKCS8Generator(keys.private, JceOpenSSLPKCS8EncryptorBuilder(org.bouncycastle.openssl.PKCS8Generator.PBE_SHA1_3DES)
            .setPassword(password.toCharArray()).build()).generate().content

    @Test
    fun paperSignedWithTheOfficialKeyVerifiesOnChainAndAChangedFileDoesNot() {
        val activity = Wallets.fresh(chain = true)
        val keys = pair()
        activity.keepOfficialKey(openOfficialKey(cert(keys), keyFile(keys, "llave 123"), "llave 123", "FIEL"))
        // Decrypting the stored vault with the wallet password must give the same key the unlocked
        // secrets hold. This shows keepOfficialKey persisted it.
        val key = decryptSecrets(activity.wallet.vault!!, Wallets.PASSWORD).officialKey!!
        assertEquals(key, activity.secrets!!.officialKey)

        val bytes = "Contrato de arrendamiento".toByteArray()
        val paper = signPaper(activity, key, "contrato.txt", bytes, "text/plain")
        // single() also asserts that the check yields exactly one result.
        val good = checkPaper(activity, paper, bytes).single()
        assertTrue(good.getBoolean("signatureOk"))
        assertTrue(good.getBoolean("messageOk"))
        // On failure, the anchor's error text becomes the assertion message.
        assertTrue(good.optString("anchorError"), good.getBoolean("anchorOk"))
        assertTrue(good.getBoolean("fileMatch"))
        assertEquals("Documento firmado y anclado", docCheckOf(paper, listOf(good)).title)

        // Adding one trailing period is enough to make the file hash stop matching.
        val changed = checkPaper(activity, paper, "Contrato de arrendamiento.".toByteArray()).single()
        assertFalse(changed.getBoolean("fileMatch"))
        val changedCheck = docCheckOf(paper, listOf(changed))
        assertEquals("No coincide: el archivo cambió", changedCheck.rows.last().second)
        assertEquals("El documento no se sostiene", changedCheck.title)

        // The stored record keeps the file path given here through a save and load.
        keepPaper(activity.papersFile, paper.copy(file = "papeles/contrato.txt"))
        assertEquals("papeles/contrato.txt", loadPapers(activity.papersFile).single().file)
    }

    @Test
    fun credentialSeatsTheKeyHereAndReleaseFreesIt() {
        val activity = Wallets.fresh(chain = true)
        val keys = pair()
        val key = openOfficialKey(cert(keys), keyFile(keys, "llave 123"), "llave 123", "FIREL")
        val rpc = activity.wallet.settings.rpcUrl
        keyCredential(activity, key)
        // Addresses are compared in lowercase, so checksum casing cannot cause a mismatch.
        assertEquals(activity.wallet.identity!!.address.lowercase(), readStoredKeyView(rpc, key)!!.holder.lowercase())
        assertTrue(activity.wallet.credentials.any { it.schemaKey == "jalvenex:KeyPossession:v1" })
        releaseSeat(activity, key)
        // Once released, the seat's holder reads back as an empty string.
        assertEquals("", readStoredKeyView(rpc, key)!!.holder)
    }

    @Test
    fun openOfficialKeyTakesAPlainDerKeyAndRefusesAKeyOfAnotherCertificateAndAWrongPassword() {
        val keys = pair()
        val other = pair()
        // An unencrypted PKCS#8 DER key, taken straight from PrivateKey.encoded, opens with an
        // empty password.
        assertEquals("FIEL", openOfficialKey(cert(keys), keys.private.encoded, "", "FIEL").kind)
        val e = assertThrows(IllegalArgumentException::class.java) {
            openOfficialKey(cert(keys), keyFile(other, "llave 123"), "llave 123", "FIEL")
        }
        assertEquals("La llave no corresponde al certificado.", e.message)
        val w = assertThrows(IllegalArgumentException::class.java) {
            openOfficialKey(cert(keys), keyFile(keys, "llave 123"), "otra", "FIEL")
        }
        assertEquals("La contraseña no abre esta llave.", w.message)
    }
}
