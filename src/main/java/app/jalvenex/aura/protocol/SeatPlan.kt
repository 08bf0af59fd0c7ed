package app.jalvenex.aura.protocol

/**
 * Certificado de un asiento con las posiciones del módulo y de la expiración, su firma y la declaración.
 */
data class SeatPlan(
    val cert: ByteArray,
    val modulusAt: Int,
    val expiryAt: Int,
    val signature: ByteArray,
    val statement: ByteArray
)
