/*
 * Decides a credential's deadline in epoch seconds and what warning, if any, to show for it.
 * credentialDeadline picks the deadline, vigenciaLine and dueSoon share the same 72-hour horizon,
 * and formatDay renders dates in Mexico City time.
 */
package app.jalvenex.aura

import app.jalvenex.aura.protocol.dayPassUntil
import app.jalvenex.aura.protocol.peekJwt
import app.jalvenex.aura.vault.StoredCredential
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Línea de vigencia de una credencial. Vacía si no hay nada que avisar.
 */
fun vigenciaLine(schema: String, until: Long, now: Long = System.currentTimeMillis() / 1000): String {
    // A zero or negative until means no known deadline.
    if (until <= 0) return ""
    val isPass = schema.contains("DayPass")
    // Solo se avisa lo que vence en 72 h o ya venció; los pases siempre muestran su vigencia.
    val dueSoon = isPass || until <= now + 72 * 3600
    if (!dueSoon) return ""
    val nombre = when {
        isPass -> "Pase"
        schema.contains("Member") -> "Membresía"
        schema.contains("Elector") -> "Elector"
        else -> "Credencial"
    }
    if (now >= until) return "$nombre · venció"
    // Un pase muestra el tiempo que le queda; las demás, el día en que vencen.
    if (isPass) {
        // Times are floored: 90000 s left is 25 h and reads as one day, 5400 s reads as 1 h 30
        // min, and 200000 s is 55 h and reads as 2 days.
        val restante = until - now
        val horas = restante / 3600
        val minutos = (restante % 3600) / 60
        return when {
            horas >= 48 -> "$nombre · quedan ${horas / 24} días"
            horas >= 24 -> "$nombre · queda 1 día"
            horas >= 1 -> "$nombre · quedan $horas h $minutos min"
            minutos >= 1 -> "$nombre · quedan $minutos min"
            else -> "$nombre · queda menos de un minuto"
        }
    }
    return "$nombre · vence ${formatDay(until)}"
}

/**
 * La fecha de vencimiento de una credencial. La de la cadena manda cuando la trae; si no,
 * se lee del JWT (`expiresAt`, `validUntil` o el `day` de un pase) o de la copia guardada.
 */
fun credentialDeadline(cred: StoredCredential, chainUntil: Long): Long? {
    // A positive chain value wins. After it come expiresAt or validUntil, then a pass day, then
    // the stored validUntil, and otherwise null.
    if (chainUntil > 0) return chainUntil
    val p = peekJwt(cred.jwt)
    val claims = p.claims
    val vence = claims.optString("expiresAt").ifBlank { claims.optString("validUntil") }
    parseWhen(vence)?.let { return it }
    claims.optString("day").takeIf { it.isNotBlank() }?.let { return dayPassUntil(it) }
    cred.validUntil?.takeIf { it > 0L }?.let { return it }
    return null
}

/** Las del cofre que vencen en 72h o ya vencieron: lo que hay que ATENDER. */
fun dueSoon(rows: List<Vence>, now: Long = System.currentTimeMillis() / 1000): List<Vence> {
    val horizon = now + 72 * 3600
    // Expired entries stay because only until ≥ 1 is required, and the soonest deadline comes
    // first.
    return rows.filter { it.until in 1..horizon }.sortedBy { it.until }
}

/** Epoch → fecha en hora de México. */
fun formatDay(epoch: Long): String =
    Instant.ofEpochSecond(epoch).atZone(ZoneId.of("America/Mexico_City")).toLocalDate().toString()

/** Acepta epoch en segundos, un instante ISO o una fecha «AAAA-MM-DD». */
private fun parseWhen(raw: String): Long? {
    val s = raw.trim()
    if (s.isEmpty() || s == "null") return null
    // Only integers above 1_000_000_000 count as epoch seconds. A smaller number has no T and
    // fails the date parse, so the result is null.
    s.toLongOrNull()?.let { if (it > 1_000_000_000) return it }
    if (s.contains("T")) {
        // A failed instant parse falls through, so text with a T but no zone can still match as a
        // date by its first ten characters.
        runCatching { return Instant.parse(s).epochSecond }
    }
    return runCatching { dayPassUntil(LocalDate.parse(s.take(10)).toString()) }.getOrNull()
}
