/*
 * Links an origin to an issuer DID, with verifiedAt and expiresAt strings.
 */
package app.jalvenex.aura.vault

data class TrustedSite(
    val origin: String,
    val issuerDid: String,
    val verifiedAt: String,
    val expiresAt: String,
)
