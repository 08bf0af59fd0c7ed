/*
 * Turns typed or received input into protocol values: decimal amounts to and from 18-decimal wei
 * integers, sanitized service attribute names, and lab claims filled with defaults, plus lookups
 * from network name to chain id.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.vault.nowIso
import java.math.BigInteger
import org.json.JSONObject

// Base of the organisation's sponsor service; the system property aura.door points it elsewhere
// (the local stand-in, README).
internal val DOOR: String = System.getProperty("aura.door") ?: "https://gateway.example"

// Nombre de red -> chain id.
val CHAIN_ID: Map<String, Long> = mapOf(
    "hardhat" to 31337L, "localhost" to 31337L, "paseo" to 420420417L,
    "base" to 8453L, "baseSepolia" to 84532L, "arbitrum" to 42161L, "arbitrumSepolia" to 421614L
)

// Etiquetas de estado de un atributo, por índice.
val STATUS_LABELS = listOf("None", "Active", "Revoked")

// La cantidad decimal que capturó la persona -> wei (uint256). Lanza
// IllegalArgumentException si no cuadra.
fun parseValue(raw: String): BigInteger {
    val s = raw.trim().replace(',', '.')
    if (s.isEmpty() || s == "0" || s == "0.0") return BigInteger.ZERO
    // A string with no dot is read as a whole number. A string with more than one dot splits into
    // more than two parts, which the next check rejects.
    val parts = if ('.' in s) s.split('.') else listOf(s, "")
    if (parts.size != 2 || !parts[0].all(Char::isDigit) || !parts[1].all(Char::isDigit)) {
        throw IllegalArgumentException("La cantidad no cuadra.")
    }
    val whole = parts[0].ifEmpty { "0" }
    // The fraction is padded and then cut to exactly 18 digits, so "1,5" gives
    // "1500000000000000000". Extra digits are dropped, not rounded.
    val frac = parts[1].padEnd(18, '0').take(18)
    return BigInteger(whole + frac)
}

// wei -> "0.1234", truncado a 4 decimales.
fun formatWei(wei: BigInteger): String {
    val unit = BigInteger.TEN.pow(18)
    val whole = wei / unit
    // The remainder is left-padded to 18 digits before the first 4 are taken, so 10^17 wei gives
    // "1000", which is trimmed to "0.1".
    val frac = (wei % unit).toString().padStart(18, '0').take(4).trimEnd('0')
    return if (frac.isEmpty()) whole.toString() else "$whole.$frac"
}

// tipo/clave -> "did/svc/<tipo>.<clave>", o "did/svc/<tipo>" si no hay clave.
internal fun serviceAttr(type: String, key: String?): String {
    // Dots and slashes are stripped from the type so it cannot add separators; for example,
    // "email" with the key "work.1" gives "did/svc/email.work1".
    val t = type.trim().replace(Regex("[./]"), "")
    val k = (key ?: "").trim().replace(Regex("[^a-zA-Z0-9_-]"), "")
    return if (k.isEmpty()) "did/svc/$t" else "did/svc/$t.$k"
}

// Los claims del ECO, con valores por defecto para lo que falte.
internal fun claimsFromEco(payload: JSONObject): JSONObject = JSONObject()
    .put("sampleId", payload.optString("sampleId", "S-001"))
    .put("testType", payload.optString("testType", "pH"))
    .put("result", payload.optString("result", "7.2"))
    .put("unit", payload.optString("unit", "pH"))
    .put("labName", payload.optString("labName", "EcosystemLab"))
    .put("testedAt", payload.optString("testedAt", nowIso()))
