/*
 * Internal value for a decoded attribute, holding its name, text and a Long validTo.
 */
package app.jalvenex.aura.protocol

internal data class DecodedAttr(val name: String, val text: String, val validTo: Long)
