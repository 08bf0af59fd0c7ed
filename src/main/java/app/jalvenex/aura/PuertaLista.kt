/*
 * Carries a pass check result: an ok flag and note, with pass, deadline, signature and event
 * details that default to zero or empty.
 */
package app.jalvenex.aura

data class PuertaLista(
    val ok: Boolean,
    val note: String,
    val passId: Long = 0,
    val deadline: Long = 0,
    val signature: String = "",
    val title: String = "",
    val venue: String = "",
    val whenLabel: String = "",
    // Si es true, la puerta ya registró la entrada de este pase.
    val yaEntro: Boolean = false,
)
