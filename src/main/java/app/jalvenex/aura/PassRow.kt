/*
 * Holds one pass's mutable event, holder, hop count and status; only passId is fixed.
 */
package app.jalvenex.aura

private data class PassRow(
    val passId: Long,
    var eventId: Long,
    var holder: String,
    var hops: Int,
    var status: String,
)
