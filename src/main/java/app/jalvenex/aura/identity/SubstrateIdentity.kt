/*
 * Holds the sr25519 and ed25519 addresses, public keys and key-agreement keys of one identity.
 */
package app.jalvenex.aura.identity

data class SubstrateIdentity(
    val sr25519Address: String,
    val ed25519Address: String,
    val sr25519PublicKey: String,
    val ed25519PublicKey: String,
    val keyAgreementEd25519: String,
    val keyAgreementX25519: String,
)
