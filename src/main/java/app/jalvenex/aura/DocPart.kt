/*
 * Holds one extra readout group for a document check's `more` list: a title, a schema and
 * label/value rows.
 */
package app.jalvenex.aura

data class DocPart(val title: String, val schema: String, val rows: List<Pair<String, String>>)
