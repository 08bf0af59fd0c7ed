package app.jalvenex.aura

/**
 * A show that a local notification is about.
 */
data class AvisoShow(
    val eventId: Long,
    val title: String,
    val venue: String,
    val closesAt: Long,
    val whenLabel: String,
)
