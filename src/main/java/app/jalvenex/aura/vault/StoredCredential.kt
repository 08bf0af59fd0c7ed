/*
 * Stores a saved credential with its JWT, hash, schema key, both DIDs, label and save time.
 */
package app.jalvenex.aura.vault

/**
 * The last four fields default to null, so callers may omit them.
 */
data class StoredCredential(
    val id: String,
    val jwt: String,
    val credHash: String,
    val schemaKey: String,
    val issuerDid: String,
    val subjectDid: String,
    val label: String,
    val savedAt: String,
    val anchorTx: String? = null,
    val claimsCommitment: String? = null,
    val commitmentSalt: String? = null,
    val validUntil: Long? = null,
)
