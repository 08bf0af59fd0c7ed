/*
 * Keeps a local JSON-array log of credential presentations and session events, newest first and
 * capped at 40 entries, and turns it into history rows and display text. recordUse and
 * recordSession build a row and pass it to appendUseRow, which prepends it and rewrites the whole
 * file, and every reader goes through loadUseRows. Each row's raw "at" string is its identity for
 * dropHistory and the input to the day, clock and burst helpers, which read it in Mexico City
 * time.
 */
package app.jalvenex.aura

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dónde y cuándo se presentó cada credencial. Se guarda en una bitácora local (un arreglo
 * JSON, de lo más reciente a lo más viejo, con las últimas 40 notas).
 */
fun recordUse(
    file: File,
    credHash: String,
    place: String,
    attester: String = "",
    title: String = "Presentación",
    shared: Int = 0,
) {
    // Blank title and place fall back to fixed defaults, and "at" is an ISO-8601 UTC instant,
    // which the Instant.parse-based helpers below depend on.
    val row = JSONObject()
        .put("kind", "credencial")
        .put("title", title.ifBlank { "Presentación" })
        .put("at", Instant.now().toString())
        .put("place", place.ifBlank { "Puerta" })
        .put("credHash", credHash)
        .put("attester", attester)
    if (shared > 0) row.put("shared", shared)
    appendUseRow(file, row)
}

fun recordSession(
    file: File,
    method: String,
    origin: String,
) {
    val title = sessionTitle(method) ?: return
    val place =
        origin
            .substringAfter("://")
            .substringBefore("/")
            .ifBlank { origin }
            .ifBlank { "CiGo" }
    appendUseRow(
        file,
        JSONObject()
            .put("kind", "sesion")
            .put("title", title)
            .put("at", Instant.now().toString())
            .put("place", place)
            .put("credHash", ""),
    )
}

fun loadHistory(file: File): List<HistoryRow> =
    loadUseRows(file).map { row ->
        val raw = row.optString("at")
        HistoryRow(
            row.optString("kind", "credencial"),
            row.optString("title").ifBlank { "Presentación" },
            row.optString("place"),
            raw.substringBefore(".").replace('T', ' '),
            row.optString("credHash"),
            row.optString("attester"),
            raw,
            row.optInt("shared"),
        )
    }

/** Quita del disco solo las notas elegidas (por su marca de tiempo). */
fun dropHistory(file: File, raws: Collection<String>) {
    // Rows are matched by their exact "at" string, so every row that shares a selected timestamp
    // is removed.
    if (!file.exists() || raws.isEmpty()) return
    val drop = raws.toSet()
    val kept = JSONArray()
    loadUseRows(file).filter { !drop.contains(it.optString("at")) }.forEach { kept.put(it) }
    if (kept.length() == 0) file.delete() else file.writeText(kept.toString())
}

/** Borra toda la bitácora. */
fun clearHistory(file: File) {
    if (file.exists()) file.delete()
}

/**
 * Agrupa la bitácora (viene de lo más reciente hacia lo más viejo, en el orden en el
 * que se lee) para que el historial cuente lo que pasó en vez de repetir la fila: notas
 * seguidas del mismo lugar, título y attester con hasta 5 minutos entre sí son UNA
 * presentación. Consecutivo importa — el mismo lugar separado por una visita a otro no
 * es la misma entrada.
 */
fun historyBursts(rows: List<HistoryRow>): List<List<HistoryRow>> {
    val bursts = mutableListOf<MutableList<HistoryRow>>()
    for (row in rows) {
        val last = bursts.lastOrNull()
        // The anchor is the burst's last row, so the window chains: rows at 10:00, 10:04 and 10:08
        // form one burst even though the ends are 8 minutes apart, while a 6-minute gap starts a
        // new one.
        val ancla = last?.lastOrNull()
        val same = last != null && ancla != null &&
            with(ancla) { place == row.place && title == row.title && attester == row.attester } &&
            historyWithin(ancla.raw, row.raw, withinSeconds = 300)
        if (same) last.add(row) else bursts.add(mutableListOf(row))
    }
    return bursts
}

/** Día al que pertenece una nota, en hora de México. */
fun historyDayKey(raw: String): String =
    historyWhen(raw)?.toLocalDate()?.toString() ?: raw.substringBefore('T').substringBefore(' ')

/** «Hoy · día mes año» / «Ayer · …» / «día mes año». */
fun historyDayLabel(raw: String): String {
    // An unparseable stamp shows its text up to the first T or space. Otherwise today is taken in
    // the same zone, so Hoy and Ayer change at Mexico City midnight.
    val w = historyWhen(raw) ?: return raw.substringBefore('T').substringBefore(' ')
    val date = w.toLocalDate()
    val today = LocalDate.now(w.zone)
    val months = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
    val long = "${date.dayOfMonth} ${months[date.monthValue - 1]} ${date.year}"
    return when (date) {
        today -> "Hoy · $long"
        today.minusDays(1) -> "Ayer · $long"
        else -> long
    }
}

/** Solo la hora (HH:mm), o con segundos si se pide. */
fun historyClock(
    raw: String,
    withSeconds: Boolean = false,
): String {
    val w = historyWhen(raw)
    if (w != null) {
        val t = w.toLocalTime()
        val hm = "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
        return if (withSeconds) "$hm:${t.second.toString().padStart(2, '0')}" else hm
    }
    // Crudo que no se dejó parsear: se recorta el texto tal cual.
    val hhmmss = raw.substringBefore('.').replace('T', ' ').substringAfter(' ', raw.substringBefore('.').replace('T', ' ')).take(8)
    return if (withSeconds) hhmmss else hhmmss.take(5)
}

/** Instante absoluto de una nota, en hora local de México. Null si la marca no se deja parsear. */
private fun historyWhen(raw: String): ZonedDateTime? =
    runCatching { Instant.parse(raw) }.getOrNull()
        ?.atZone(ZoneId.of("America/Mexico_City"))

/** ¿Dos notas caben en la misma ventana? Si alguna no se deja parsear, no caben. */
private fun historyWithin(
    a: String,
    b: String,
    withinSeconds: Long,
): Boolean {
    val ia = runCatching { Instant.parse(a) }.getOrNull() ?: return false
    val ib = runCatching { Instant.parse(b) }.getOrNull() ?: return false
    return kotlin.math.abs(Duration.between(ia, ib).seconds) <= withinSeconds
}

/** Una palabra de cara a la persona por cada método, o null si el método no se anota. */
private fun sessionTitle(method: String): String? =
    when (method) {
        "wallet_requestPermissions", "eth_requestAccounts" -> "Entrada"
        "eth_sign", "eth_signTypedData", "personal_sign", "eth_signTypedData_v4" -> "Firma"
        "jalvenex_requestCredential" -> "Credencial"
        // Aparear (WalletConnect) también se anota.
        "wc_session_proposal" -> "Conexión"
        else -> null
    }

private fun appendUseRow(
    file: File,
    row: JSONObject,
) {
    val rows = loadUseRows(file).toMutableList()
    // Index 0 keeps the log newest first, and taking 40 drops the oldest, so a 41st entry pushes
    // out the last one.
    rows.add(0, row)
    val kept = JSONArray()
    rows.take(40).forEach { kept.put(it) }
    file.writeText(kept.toString())
}

/** Hasta cuatro usos de ESTA credencial, del más reciente al más viejo. */
fun usesFor(
    file: File,
    credHash: String,
): List<String> =
    loadUseRows(file)
        .filter { it.optString("credHash").equals(credHash, ignoreCase = true) }
        .take(4)
        .map { row ->
            val at = row.optString("at").substringBefore(".").replace('T', ' ')
            // Rows reach this point already filtered by hash, ignoring case, and cut to four,
            // which are the most recent because the log is stored newest first.
            val title = row.optString("title").ifBlank { "Presentación" }
            val place = row.optString("place")
            "$title · $place · $at"
        }

private fun loadUseRows(file: File): List<JSONObject> {
    if (!file.exists()) return emptyList()
    return runCatching {
        // A missing file, bad JSON or any non-object element makes the whole read return an empty
        // list.
        val arr = JSONArray(file.readText())
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }.getOrDefault(emptyList())
}
