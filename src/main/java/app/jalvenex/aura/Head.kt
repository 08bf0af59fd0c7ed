/*
 * Holds a credential hash, a signature and a length as one value.
 */
package app.jalvenex.aura

internal data class Head(val credHash: String, val signature: String, val jwtLen: Int)
