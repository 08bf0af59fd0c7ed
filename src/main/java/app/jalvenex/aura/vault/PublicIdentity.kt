/*
 * Holds an identity's public values, with only address and did required.
 */
package app.jalvenex.aura.vault

/**
 * Every other field defaults to null, and hasMnemonic to false.
 */
data class PublicIdentity(
    val address: String,
    val did: String,
    val sr25519Address: String? = null,
    val ed25519Address: String? = null,
    val sr25519PublicKey: String? = null,
    val ed25519PublicKey: String? = null,
    val evmMappedAccountId32: String? = null,
    val hasMnemonic: Boolean = false,
)
