package app.jalvenex.aura

/** Una credencial con su vencimiento (epoch en segundos). */
data class Vence(val hash: String, val title: String, val until: Long, val schema: String = "")
