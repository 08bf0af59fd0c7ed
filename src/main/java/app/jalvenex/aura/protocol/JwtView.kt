package app.jalvenex.aura.protocol

import org.json.JSONObject

/**
 * Vista de una credencial en formato JWT.
 */
data class JwtView(
    val valid: Boolean,
    val issuerDid: String = "",
    val subjectDid: String = "",
    val schemaKey: String = "",
    val credHash: String = "",
    val claims: JSONObject = JSONObject(),
    val error: String? = null
)
