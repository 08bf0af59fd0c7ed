/*
 * Opens a seat piece delivered by QR: readEntrega strips the delivery and piece prefixes, splits
 * off the six-digit PIN, parses the URL-encoded JSON, derives an AES-256 key from the PIN and the
 * embedded salt, and decrypts the share. It then checks the embedded wallet against the caller's,
 * validates the ceremony key through ceremonyKeyHash, and returns a CeremonyShare. Every failure
 * surfaces as IllegalArgumentException with a user-facing message.
 */
package app.jalvenex.aura.protocol

import java.net.URLDecoder
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.web3j.crypto.Hash
import org.web3j.utils.Numeric

/// Llave de la ceremonia: 0x + 64 hex, comprimida 02/03 (33 bytes), con keccak-256.
fun ceremonyKeyHash(llave: String): String {
    val value = llave.trim()
    // The pattern requires a lowercase 0x, a 02 or 03 tag and 64 hex digits, so exactly 33 bytes
    // reach the hash and uncompressed keys are rejected.
    require(Regex("^0x(?:02|03)[0-9a-fA-F]{64}$").matches(value)) { "La llave de la ceremonia no es válida." }
    // The decoded key bytes are hashed, not the hex text.
    return Numeric.toHexString(Hash.sha3(Numeric.hexStringToByteArray(value)))
}

/// Abre la pieza del asiento para dárselo a CiGo: el QR de Entrega trae un PIN de 6
/// dígitos y la Pieza; AES-256-GCM con clave PBKDF2-HMAC-SHA256 (80 000 iteraciones, salt en la
/// pieza); el PIN es la contraseña (puede traer ceros a la izquierda, se trata como cadena).
fun readEntrega(raw: String, wallet: String): CeremonyShare {
    val delivery = raw.trim()
    val prefix = "jalvenex:cigo:entrega:v1:"
    require(delivery.startsWith(prefix)) { "Ese código no es una pieza para CiGo. Escanea el QR del asiento." }
    val body = delivery.removePrefix(prefix)
    // Only the first colon splits: "123456:jalvenex:cigo:pieza:v1:…" gives pin "123456", and enc
    // keeps its own colons. With no colon, enc is empty and the next check fails.
    val pin = body.substringBefore(":")
    val enc = body.substringAfter(":", "")
    require(Regex("^\\d{6}$").matches(pin) && enc.startsWith("jalvenex:cigo:pieza:v1:")) { "Ese código no es una pieza de esta ceremonia." }
    val payload = try {
        JSONObject(URLDecoder.decode(enc.removePrefix("jalvenex:cigo:pieza:v1:"), "UTF-8"))
    } catch (_: Throwable) {
        throw IllegalArgumentException("Ese código no es una pieza de esta ceremonia.")
    }
    require(payload.optString("scheme") == "jalvenex-cigo-pieza-v1") { "Ese código no es una pieza de esta ceremonia." }
    val share = try {
        val salt = Numeric.hexStringToByteArray(payload.getString("salt"))
        val iv = Numeric.hexStringToByteArray(payload.getString("iv"))
        val box = Numeric.hexStringToByteArray(payload.getString("caja"))
        val spec = PBEKeySpec(pin.toCharArray(), salt, 80_000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // With a wrong PIN, the 128-bit tag check fails inside doFinal as a
        // GeneralSecurityException, which produces the PIN message.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.doFinal(box)
    } catch (_: GeneralSecurityException) {
        throw IllegalArgumentException("Ese PIN no abre la pieza.")
    } catch (_: Throwable) {
        throw IllegalArgumentException("Ese código no es una pieza de esta ceremonia.")
    }
    require(share.size == 32) { "Ese PIN no abre la pieza." }
    val holder = payload.optString("direccion")
    val llave = payload.optString("llave")
    val nombre = payload.optString("nombre").trim()
    // La pieza trae la cartera del asiento, la llave comprimida de la ceremonia y el nombre del asiento.
    require(holder.matches(Regex("^0x[0-9a-fA-F]{40}$"))) { "La pieza no trae la cartera del asiento." }
    // The comparison ignores case, so checksummed and lowercase addresses match.
    require(holder.equals(wallet.trim(), ignoreCase = true)) { "Esta pieza es de otra cartera. Ábrela en la CiGo de ese asiento." }
    // This call only validates the key; the hash is discarded.
    ceremonyKeyHash(llave)
    require(nombre.length in 2..40) { "La pieza no trae el nombre del asiento." }
    // asiento is not validated and is empty when absent.
    val asiento = payload.optString("asiento")
    return CeremonyShare(pin, enc, asiento, nombre, holder, llave)
}
