/*
 * Value record describing one link type with its label, slot and placeholder text.
 */
package app.jalvenex.aura

internal data class LinkKind(val id: String, val type: String, val label: String, val slot: String, val placeholder: String)
