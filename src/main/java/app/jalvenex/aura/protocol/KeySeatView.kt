package app.jalvenex.aura.protocol

/**
 * Un asiento de llave: quién lo ocupa y cuándo vence.
 */
data class KeySeatView(
    val holder: String,
    val expiresAt: Long
)
