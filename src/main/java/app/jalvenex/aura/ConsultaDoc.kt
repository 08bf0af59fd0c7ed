/*
 * Pairs a document title with its URL, visible only inside this file.
 */
package app.jalvenex.aura

private data class ConsultaDoc(
    val titulo: String,
    val url: String
)
