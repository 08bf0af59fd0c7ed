/*
 * Value record for one history entry; raw defaults to empty and shared to zero.
 */
package app.jalvenex.aura

data class HistoryRow(
    val kind: String,
    val title: String,
    val place: String,
    val at: String,
    val credHash: String,
    val attester: String,
    val raw: String = "",
    val shared: Int = 0,
)
