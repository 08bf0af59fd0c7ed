/*
 * Immutable value that bundles the six string fields of a ceremony share.
 */
package app.jalvenex.aura.protocol

data class CeremonyShare(
    val pin: String,
    val codigo: String,
    val asiento: String,
    val nombre: String,
    val direccion: String,
    val llave: String,
)
