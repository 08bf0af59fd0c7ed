/*
 * Groups a credential hash, signature and JWT with a nullable show list.
 */
package app.jalvenex.aura

data class PeerBundle(
    val credHash: String,
    val signature: String,
    val jwt: String,
    val show: List<String>?,
)
