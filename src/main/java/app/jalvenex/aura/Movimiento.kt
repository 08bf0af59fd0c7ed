/*
 * One transaction record, with wei amounts and fee kept as text.
 */
package app.jalvenex.aura

data class Movimiento(
    val hash:String,
    val direction:String,
    val who:String,
    val wei:String,
    val formatted:String,
    val at:Long,
    val block:Long,
    val feeWei:String
)
