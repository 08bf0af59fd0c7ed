/*
 * Holds one show listing's text, prices, timing, stock and status.
 */
package app.jalvenex.aura

import java.math.BigInteger

/**
 * Omitted flags default to false, numbers to zero and the note to an empty string.
 */
data class ShowCard(
    val title: String,
    val venue: String,
    val whenLabel: String,
    val priceMxn: Int,
    val facePrice: BigInteger,
    val closesAt: Long,
    val inventory: Int,
    val finalized: Boolean = false,
    val cancelled: Boolean = false,
    val refundPercent: Int = 0,
    val opensAt: Long = 0L,
    val eventId: Long = 0L,
    val cumple: Boolean = false,
    val safetyNote: String = "",
)
