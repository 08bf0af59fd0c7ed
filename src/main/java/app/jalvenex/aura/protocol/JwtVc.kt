/*
 * Issues and reads credentials as ES256K-signed JWTs. issueJwt builds a vc payload, signs
 * header.payload with the issuer key and returns the token with its Keccak-256 hash. peekJwt
 * decodes without checks, and verifyJwt adds the header and signature checks on top of it. That
 * hash identifies the credential in the share and disclose messages a holder signs.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.addressFromPrivateKey
import app.jalvenex.aura.identity.es256kSignedBy
import app.jalvenex.aura.identity.formatDid
import app.jalvenex.aura.identity.signEs256k
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Hash
import org.web3j.utils.Numeric
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64

/** Zona horaria de la Ciudad de México, con la que se cierran los pases de un día. */
private val mexicoCity: ZoneId = ZoneId.of("America/Mexico_City")

/**
 * Epoch (segundos) en que termina el día `day` (fecha ISO) en la Ciudad de
 * México, o null si la fecha no se puede leer.
 */
fun dayPassUntil(day: String): Long? =
    runCatching { LocalDate.parse(day) }.getOrNull()
        ?.plusDays(1)?.atStartOfDay(mexicoCity)?.toEpochSecond()

/**
 * An unreadable date never counts as expired; otherwise the pass expires at the first second of
 * the following day in Mexico City time.
 */
fun dayPassExpired(day: String, nowEpoch: Long = System.currentTimeMillis() / 1000): Boolean {
    val until = dayPassUntil(day) ?: return false
    return nowEpoch >= until
}

fun issueJwt(
    privateKey: String,
    network: String,
    subjectAddress: String,
    claims: JSONObject,
    schemaKey: String,
    credentialType: String?,
    kid: String? = null,
): Pair<String, String> {
    val issuerDid = formatDid(network, addressFromPrivateKey(privateKey))
    val subjectDid = formatDid(network, subjectAddress)
    // Without an explicit type, the second colon-separated part of schemaKey is used, so
    // "x:Membership:1" gives Membership; Credential is the fallback when there is no such part.
    val type = credentialType ?: schemaKey.split(":").getOrNull(1) ?: "Credential"

    val subject = JSONObject().put("id", subjectDid).also { s ->
        claims.keys().asSequence().toList().forEach { s.put(it, claims.get(it)) }
    }
    val vc = JSONObject()
        .put("@context", JSONArray().put("https://www.w3.org/2018/credentials/v1"))
        .put("type", JSONArray().put("VerifiableCredential").put(type))
        .put("issuer", issuerDid)
        .put("issuanceDate", Instant.now().toString())
        .put("credentialSubject", subject)
        .put("credentialSchema", JSONObject().put("id", schemaKey).put("type", "JsonSchema"))

    val now = System.currentTimeMillis() / 1000
    val payload = JSONObject()
        .put("iss", issuerDid)
        .put("sub", subjectDid)
        .put("iat", now)
        .put("vc", vc)

    val header = JSONObject().put("alg", "ES256K").put("typ", "JWT").also {
        if (kid != null) it.put("kid", kid)
    }

    val headerB64 = b64url(header.toString())
    val payloadB64 = b64url(payload.toString())
    // The signature covers exactly the base64url header and payload joined by a dot, which is the
    // same string verifyJwt rebuilds.
    val jwt = "$headerB64.$payloadB64.${signEs256k(privateKey, "$headerB64.$payloadB64")}"
    // The hash is Keccak-256 over the whole compact token, as 0x-prefixed hex.
    return jwt to keccakHex(jwt)
}

/** Vista previa de un JWT leído sin verificar su firma. */
fun peekJwt(jwt: String): JwtView {
    return try {
        val parts = jwt.split(".")
        // Only two segments are needed here because the signature is never read.
        if (parts.size < 2) return JwtView(false, error = "JWT inválido")
        val payload = JSONObject(String(b64urlDecode(parts[1])))
        val vc = payload.optJSONObject("vc") ?: JSONObject()
        // The subject is copied through its JSON text so that removing id leaves the decoded vc
        // untouched; the claims then hold only the credential fields.
        val subject = JSONObject(vc.optJSONObject("credentialSubject")?.toString() ?: "{}").also { it.remove("id") }
        JwtView(
            valid = true,
            issuerDid = payload.optString("iss"),
            subjectDid = payload.optString("sub"),
            schemaKey = vc.optJSONObject("credentialSchema")?.optString("id").orEmpty(),
            credHash = keccakHex(jwt),
            claims = subject,
        )
    } catch (e: Exception) {
        // Any decoding or parsing failure becomes an invalid view that carries the exception
        // message.
        JwtView(false, error = e.message)
    }
}

/**
 * Verifica un JWT ES256K comprobando que la firma corresponda a la dirección
 * del emisor indicada en `iss`.
 */
fun verifyJwt(jwt: String): JwtView {
    val peek = peekJwt(jwt)
    if (!peek.valid) return peek
    val parts = jwt.split(".")
    if (parts.size != 3) return peek.copy(valid = false, error = "JWT incompleto")
    val header = JSONObject(String(b64urlDecode(parts[0])))
    if (header.optString("alg") != "ES256K") return peek.copy(valid = false, error = "alg no es ES256K")
    // The expected signer is the text after the last colon of the iss DID, which ties the issuer
    // to the key that signed.
    val expectedAddress = peek.issuerDid.substringAfterLast(":")
    if (!es256kSignedBy("${parts[0]}.${parts[1]}", parts[2], expectedAddress)) {
        return peek.copy(valid = false, error = "firma ES256K")
    }
    return peek.copy(valid = true, credHash = keccakHex(jwt))
}

/** Mensaje que el holder firma para compartir: `jalvenex:share:<desafío>:<hash>`. */
fun shareMessage(challenge: String, credHash: String): String =
    "jalvenex:share:$challenge:${credHash.lowercase()}"

/**
 * Mensaje canónico de una presentación con revelado selectivo:
 * `jalvenex:disclose:<desafío>:<hash>:<claims ordenados por clave>`.
 */
fun discloseMessage(challenge: String, credHash: String, claims: JSONObject): String {
    // Keys are inserted in sorted order so the message does not depend on the order in which the
    // claims were supplied.
    val sorted = JSONObject().also { out ->
        claims.keys().asSequence().sorted().forEach { out.put(it, claims.get(it)) }
    }
    // The hash is lowercased, as in shareMessage, so differences in hex case do not change the
    // signed text.
    return "jalvenex:disclose:$challenge:${credHash.lowercase()}:$sorted"
}

private fun keccakHex(data: String): String =
    Numeric.toHexString(Hash.sha3(data.toByteArray()))

private fun b64url(data: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(data.toByteArray())

private fun b64urlDecode(data: String): ByteArray = Base64.getUrlDecoder().decode(data)
