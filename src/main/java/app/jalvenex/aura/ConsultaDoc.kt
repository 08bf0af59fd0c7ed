/*
 * Pairs a document title with its URL, visible to the whole package.
 */
package app.jalvenex.aura

data class ConsultaDoc(
    val titulo: String,
    val url: String
)
