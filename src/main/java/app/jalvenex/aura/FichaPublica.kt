package app.jalvenex.aura

/** Ficha pública: sus canales y sus notas. */
data class FichaPublica(
    val canales: List<Canal>,
    val notas: List<Pair<String, String>>,
)
