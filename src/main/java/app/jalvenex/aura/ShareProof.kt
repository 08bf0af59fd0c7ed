/*
 * Carries a signature over a credential hash, plus keys and optional fields.
 */
package app.jalvenex.aura

data class ShareProof(
    val credHash: String,
    val signature: String,
    val keys: List<String>,
    val fields: Map<String, String> = emptyMap(),
)
