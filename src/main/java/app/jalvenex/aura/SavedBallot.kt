/*
 * Value holder grouping a ballot's title, id, board, txHash and savedAt.
 */
package app.jalvenex.aura

data class SavedBallot(
    val title: String,
    val id: String,
    val board: String,
    val txHash: String,
    val savedAt: Long,
)
