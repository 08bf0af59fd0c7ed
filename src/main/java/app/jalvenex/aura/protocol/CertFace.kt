/*
 * Certificate summary holding a name, rfc, curp, an expiry label and a current flag.
 */
package app.jalvenex.aura.protocol

data class CertFace(
    val name: String,
    val rfc: String,
    val curp: String,
    val untilLabel: String,
    val current: Boolean,
)
