package app.jalvenex.aura

/** Un canal de contacto: etiqueta, a dónde enlazar, y su tipo. */
data class Canal(val label: String, val href: String, val tipo: CanalTipo)
