package app.jalvenex.aura

/**
 * Una pieza de asiento guardada.
 */
data class SavedPiece(
    val pin: String,
    val codigo: String,
    val asiento: String,
    val nombre: String,
    val direccion: String,
    val llave: String,
    val savedAt: Long,
    // Datos de la elección; vacíos por defecto.
    val electionId: String = "",
    val title: String = "",
    val board: String = "",
)
