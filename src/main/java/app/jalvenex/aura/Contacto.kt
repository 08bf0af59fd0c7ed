/*
 * Contact record with required name and address; did, bio and fields default empty.
 */
package app.jalvenex.aura

data class Contacto(
    val name: String,
    val address: String,
    val did: String = "",
    val bio: String = "",
    val fields: List<Pair<String, String>> = emptyList()
)
