/*
 * Immutable value pairing an address and names with a following flag.
 */
package app.jalvenex.aura

data class OrganizadorAviso(val address: String, val names: String, val following: Boolean)
