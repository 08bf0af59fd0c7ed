package app.jalvenex.aura

/**
 * Cesión de un pase: destino, plazo, firma, origen y precio.
 */

data class Cesion(
    val passId: Long,
    val to: String,
    val deadline: Long,
    val signature: String,
    val from: String,
    val price: String,
)
