/*
 * Seals a secret-vote choice to the election's ceremony key (33-byte compressed secp256k1): an
 * ECIES with a fresh secp256k1 key per ballot. The AES-256-GCM key is SHA-256(x of the ECDH point ‖
 * the ephemeral compressed key); the output is 0x + ephemeral key (33) ‖ IV (12) ‖ ciphertext and
 * tag. The plaintext is the JSON {"v":1,"choice":…}; with the ballot's options it also carries the
 * option index "i" and a padding "p" so that every option seals to the same length.
 */
package app.jalvenex.aura.protocol

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.json.JSONObject
import org.web3j.utils.Numeric

object CivicBallot {
    private val curve = SECNamedCurves.getByName("secp256k1")
    private val random = SecureRandom()

    /** Cifra [choice] a la llave de la ceremonia [publicKey] (0x02/0x03 + 64 hex). */
    fun encrypt(choice: String, publicKey: String): String =
        seal(JSONObject().put("v", 1).put("choice", choice).toString(), publicKey)

    /** Igual, con la opción y su índice en la boleta; todas las opciones miden lo mismo cifradas. */
    fun encrypt(choice: String, publicKey: String, options: List<String>): String {
        val index = options.indexOfFirst { it.equals(choice.trim(), true) }
        require(index >= 0) { "Esa opción no está en la boleta." }
        val longest = options.maxOf { it.toByteArray(Charsets.UTF_8).size }
        val pad = " ".repeat(longest - options[index].toByteArray(Charsets.UTF_8).size + 2 - index.toString().length)
        return seal(JSONObject().put("v", 1).put("choice", options[index]).put("i", index).put("p", pad).toString(), publicKey)
    }

    private fun seal(plain: String, publicKey: String): String {
        ceremonyKeyHash(publicKey) // valida la llave comprimida
        val target = curve.curve.decodePoint(Numeric.hexStringToByteArray(publicKey.trim()))
        var d: BigInteger
        do d = BigInteger(256, random) while (d.signum() == 0 || d >= curve.n)
        val ephemeral = curve.g.multiply(d).getEncoded(true)
        val shared = target.multiply(d).normalize().affineXCoord.encoded
        val key = MessageDigest.getInstance("SHA-256").digest(shared + ephemeral)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Numeric.toHexString(ephemeral + iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }
}
