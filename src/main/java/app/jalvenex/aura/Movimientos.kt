/*
 * Stores transaction records as a JSON array in a file and turns timestamps into spoken Spanish
 * labels. saveMove reads the whole file through loadMoves, merges or prepends the incoming record,
 * sorts newest first and rewrites the file. Because a failed read yields an empty list, a corrupt
 * file is replaced on the next save.
 */
package app.jalvenex.aura

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

fun loadMoves(file: File): List<Movimiento> {
    if (!file.exists()) return emptyList()
    // Any read or parse failure returns an empty list instead of throwing.
    return runCatching {
        val array = JSONArray(file.readText())
        buildList {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val hash = obj.optString("hash")
                // Records without a hash are skipped, since the hash is what saveMove matches on.
                if (hash.isBlank()) continue
                // Missing fields become empty strings or 0, and a blank direction becomes "envio".
                add(Movimiento(
                    hash = hash,
                    direction = obj.optString("direction").ifBlank { "envio" },
                    who = obj.optString("who"),
                    wei = obj.optString("wei"),
                    formatted = obj.optString("formatted"),
                    at = obj.optLong("at"),
                    block = obj.optLong("block"),
                    feeWei = obj.optString("feeWei")
                ))
            }
        }
    }.getOrDefault(emptyList())
}

fun saveMove(file: File, incoming: Movimiento) {
    if (incoming.hash.isBlank()) return
    val all = loadMoves(file).toMutableList()
    // Hash matching ignores case but direction must match exactly, so one hash can be stored once
    // per direction.
    val existing = all.indexOfFirst { it.hash.equals(incoming.hash, true) && it.direction == incoming.direction }
    if (existing >= 0) {
        // Merge with the stored entry, keeping known values where the incoming ones are missing
        val old = all[existing]
        // The stored time wins if it is set, while the other fields take the incoming value unless
        // it is blank or zero.
        all[existing] = incoming.copy(
            at = old.at.takeIf { it > 0 } ?: incoming.at,
            block = incoming.block.takeIf { it > 0L } ?: old.block,
            feeWei = incoming.feeWei.ifBlank { old.feeWei },
            who = incoming.who.ifBlank { old.who },
            formatted = incoming.formatted.ifBlank { old.formatted },
            wei = incoming.wei.ifBlank { old.wei }
        )
    } else {
        all.add(0, incoming)
    }
    // Newest first; an entry with time 0 has no time yet and counts as newest, so the 80-entry cut
    // below never drops it.
    all.sortByDescending { it.at.takeIf { at -> at > 0 } ?: Long.MAX_VALUE }
    file.writeText(JSONArray().apply {
        // Only the 80 newest entries are written; older ones are lost.
        all.take(80).forEach {
            put(JSONObject()
                .put("hash", it.hash)
                .put("direction", it.direction)
                .put("who", it.who)
                .put("wei", it.wei)
                .put("formatted", it.formatted)
                .put("at", it.at)
                .put("block", it.block)
                .put("feeWei", it.feeWei))
        }
    }.toString())
}

fun spokenMove(at: Long): String {
    // A time of 0 or less is treated as unknown.
    if (at <= 0L) return ""
    val zone = ZoneId.of("America/Mexico_City")
    val date = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
    // LocalTime text is HH:mm or longer, so take(5) keeps HH:mm, such as "09:05".
    val time = Instant.ofEpochMilli(at).atZone(zone).toLocalTime().toString().take(5)
    val today = LocalDate.now(zone)
    // Days other than today and yesterday become day, Spanish month abbreviation and year.
    val day = when {
        date == today -> "Hoy"
        date == today.minusDays(1) -> "Ayer"
        else -> {
            val months = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
            "${date.dayOfMonth} ${months[date.monthValue - 1]} ${date.year}"
        }
    }
    return "$day, $time"
}
