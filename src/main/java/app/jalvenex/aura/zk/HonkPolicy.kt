/*
 * Public proof parameters: score threshold, allowed countries and current time.
 */
package app.jalvenex.aura.zk

data class HonkPolicy(
    val minScoreBps: Int,
    val allowlist: List<String>,
    val now: Long,
)
