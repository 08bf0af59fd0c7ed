package app.jalvenex.aura

/** Recibo de un voto emitido. */
data class VoteReceipt(
    val electionId: String, val title: String, val choice: String,
    val txHash: String, val at: Long
)
