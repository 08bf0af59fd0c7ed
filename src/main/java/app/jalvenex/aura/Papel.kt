/*
 * Records one signed document with its hash, signature and transaction, and derives an identity
 * key, a signature list and a JSON receipt from it.
 */
package app.jalvenex.aura

import java.time.Instant
import org.json.JSONObject

data class Papel(
    val name: String,
    val sha256: String,
    val credential: String,
    val schema: String,
    val message: String,
    val signature: String,
    val tx: String,
    val at: Long,
    val size: Long = 0L,
    val mime: String = "",
    val file: String = "",
    val scheme: String = "secp256k1",
    val certificate: String = "",
    val holder: String = "",
    val firmas: List<Firma> = emptyList(),
) {
    /**
     * A blank tx falls back to hash and time, e.g. sha256 "ab12" at 100 gives "ab12:100".
     */
    val key: String get() = if (tx.isNotBlank()) tx else "$sha256:$at"

    /**
     * With no firmas, the record's own fields form the one Firma returned.
     */
    fun todas(): List<Firma> = firmas.ifEmpty {
        listOf(Firma(message, signature, scheme, tx, credential, schema, certificate, holder, at))
    }

    /**
     * numero uppercases the first 16 hash characters; emision reads at as epoch seconds; any
     * scheme except "rsa-sha256" shows as secp256k1.
     */
    fun receipt(): String = JSONObject()
        .put("kind", "documento")
        .put("tipo", "Documento firmado")
        .put("numero", sha256.take(16).map { it.uppercaseChar() }.joinToString(""))
        .put("name", name)
        .put("sha256", sha256)
        .put("huella", "SHA-256")
        .put("firma", if (scheme == "rsa-sha256") "RSA-SHA256" else "secp256k1")
        .put("credential", credential)
        .put("schema", schema)
        .put("message", message)
        .put("signature", signature)
        .put("tx", tx)
        .put("at", at)
        .put("emision", Instant.ofEpochSecond(at).toString())
        .toString(2)
}
