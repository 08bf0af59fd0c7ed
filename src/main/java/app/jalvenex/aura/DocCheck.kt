package app.jalvenex.aura

// A document check: the rows read from the photo, the claims derived from them,
// the photo and schema, plus any additional readout groups.
data class DocCheck(
    val title: String,
    /** Label/value pairs read from the photo. */
    val rows: List<Pair<String, String>>,
    /** Label/value pairs of the claims. */
    val claims: List<Pair<String, String>>,
    val photo: String,
    val schema: String,
    /** Additional readout groups; defaults to empty. */
    val more: List<DocPart> = emptyList(),
)
