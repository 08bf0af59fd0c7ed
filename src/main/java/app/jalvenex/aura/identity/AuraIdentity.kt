package app.jalvenex.aura.identity

import app.jalvenex.aura.vault.PublicIdentity
import app.jalvenex.aura.vault.VaultSecrets

/** A freshly generated or imported identity: public half + secrets. */
data class AuraIdentity(
    val `public`: PublicIdentity,
    val secrets: VaultSecrets,
    /** secp256k1 authentication key (derivation index 1). */
    val authentication: SecpKey? = null,
    /** secp256k1 assertion key (derivation index 2). */
    val assertion: SecpKey? = null,
    /** X25519 key-agreement public key. */
    val keyAgreementX25519: String? = null,
)
