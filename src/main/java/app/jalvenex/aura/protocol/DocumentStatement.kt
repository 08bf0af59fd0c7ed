/*
 * Value that pairs a named document's hash with its signer and scheme.
 */
package app.jalvenex.aura.protocol

data class DocumentStatement(
    val name: String,
    val hash: String,
    val signer: String,
    val scheme: String,
)
