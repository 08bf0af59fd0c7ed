package app.jalvenex.aura

/** Un dato humano de una cara pública. */
internal data class FaceField(val label: String, val value: String, val wide: Boolean = false)
