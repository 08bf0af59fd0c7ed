/*
 * Carries a domain linkage result: success flag, plus the issuer DID or an error message.
 */
package app.jalvenex.aura.bridge

data class DomainCheck(
    val ok: Boolean,
    val issuerDid: String? = null,
    val error: String? = null,
)
