/*
 * Models an object with an id, a current owner and a Hecho history; receipt() serializes it into
 * two-space-indented JSON with an ISO-8601 issue time.
 */
package app.jalvenex.aura

/**
 * Cosa — una cosa con historia: id estable, propietario actual e historia de hechos.
 */
data class Cosa(
    val id: String,
    val name: String,
    val detail: String,
    val owner: String,     // propietario actual
    val tx: String,
    val at: Long,          // segundos epoch
    val status: String = "Conmigo",
    val photo: String = "",
    val hechos: List<Hecho> = emptyList(),
    val doc: String = "",   // documento que la respalda; opcional
    val until: String = ""  // vencimiento opcional
) {
    /** Recibo ADMINISTRATIVO en claro: la historia del objeto como JSON legible. */
    fun receipt(): String {
        // Events keep list order, and each becomes an object with at, status, note, who and tx.
        val hist = org.json.JSONArray()
        hechos.forEach {
            hist.put(org.json.JSONObject().put("at", it.at).put("status", it.status)
                .put("note", it.note).put("who", it.who).put("tx", it.tx))
        }
        // The id is written under both numero and id, and emision renders at as UTC ISO-8601, so 0
        // becomes 1970-01-01T00:00:00Z.
        val o = org.json.JSONObject()
            .put("kind", "cosa")
            .put("tipo", "Pasaporte de objeto")
            .put("numero", id)
            .put("id", id)
            .put("name", name)
            .put("detail", detail)
            .put("status", status)
            .put("owner", owner)
            .put("tx", tx)
            .put("at", at)
            .put("emision", java.time.Instant.ofEpochSecond(at).toString())
            .put("hechos", hist)
        // Blank doc or until values are left out of the JSON rather than written as empty strings.
        if (doc.isNotBlank()) o.put("doc", doc)
        if (until.isNotBlank()) o.put("until", until)
        return o.toString(2)
    }
}
