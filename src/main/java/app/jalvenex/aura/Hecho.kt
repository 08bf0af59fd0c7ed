/*
 * Immutable value holding a Long timestamp and four string fields, compared by value.
 */
package app.jalvenex.aura

data class Hecho(val at: Long, val status: String, val note: String, val who: String, val tx: String)
