package app.jalvenex.aura

/** Registro de una firma. */
data class Firma(
    val message: String,
    val signature: String,
    val scheme: String,
    val tx: String,
    val credential: String,
    val schema: String,
    val certificate: String = "",
    val holder: String = "",
    val at: Long = 0,
    val jwt: String = "",
)
