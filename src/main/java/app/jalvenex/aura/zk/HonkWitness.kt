package app.jalvenex.aura.zk

/** Single source of truth for every wire input the full-circuit Honk prover needs. */
data class HonkWitness(
    val liveScoreBps: Int,
    val liveExpires: Long,
    val liveSalt: String,
    val liveCommitment: String,
    val liveCredHash: String,
    val country: String,
    val resExpires: Long,
    val resSalt: String,
    val resCommitment: String,
    val resCredHash: String,
    val subject: String,
)
