package app.jalvenex.aura

/** Presentación firmada de un pase con su plazo. */
data class Presentacion(val passId: Long, val deadline: Long, val signature: String)
