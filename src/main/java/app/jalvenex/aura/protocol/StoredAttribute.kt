package app.jalvenex.aura.protocol

/**
 * Atributo guardado: su valor, hasta cuándo vale y si está activo.
 */
data class StoredAttribute(val value: ByteArray, val validTo: Long, val active: Boolean)
