/*
 * Carries a jwt alongside a nullable show list, compared by both fields.
 */
package app.jalvenex.aura

data class PairJwt(val show: List<String>?, val jwt: String)
