package app.jalvenex.aura

import app.jalvenex.aura.protocol.dayPassExpired
import app.jalvenex.aura.protocol.peekJwt
import app.jalvenex.aura.vault.StoredCredential

internal val NDEF_AID = byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01)
internal val FILE_CC = byteArrayOf(0xE1.toByte(), 0x03)      // capability container file id
internal val FILE_NDEF = byteArrayOf(0xE1.toByte(), 0x04)    // NDEF file id
// CCLEN 15, mapping 2.0, MLe/MLc 255, NDEF file control TLV (E104, max 0x7FFF, read free, no write)
internal val NDEF_CC = byteArrayOf(
    0x00, 0x0F, 0x20, 0x00, 0xFF.toByte(), 0x00, 0xFF.toByte(),
    0x04, 0x06, 0xE1.toByte(), 0x04, 0x7F, 0xFF.toByte(), 0x00, 0xFF.toByte(),
)

/** A day pass whose "day" claim has not expired yet. */
fun liveDayPass(cred: StoredCredential): Boolean {
    if (cred.schemaKey != DoorSession.DAY) return false
    val day = peekJwt(cred.jwt).claims.optString("day")
    return !dayPassExpired(day)
}

/**
 * What a card would present at the door, in WALLET order — all live day
 * passes, then all members, then all electors, most recent first within
 * each group. Credentials whose hash is in [revoked] are left out.
 */
fun presentable(
    creds: List<StoredCredential>,
    revoked: Set<String> = emptySet(),
): List<StoredCredential> {
    fun recent(pred: (StoredCredential) -> Boolean) =
        creds.filter(pred).sortedByDescending { it.savedAt }
    val ordered = recent(::liveDayPass) +
        recent { it.schemaKey == DoorSession.MEMBER } +
        recent { it.schemaKey == DoorSession.ELECTOR }
    return ordered.filter { c -> revoked.none { it.equals(c.credHash, true) } }
}

/** Human label for a present tap: "el pase del <day>",
 *  "la membresía", "el elector", "la credencial". */
fun presentLabel(cred: StoredCredential): String {
    val day = peekJwt(cred.jwt).claims.optString("day")
    return when {
        cred.schemaKey.contains("DayPass") && day.isNotBlank() -> "el pase del $day"
        cred.schemaKey.contains("DayPass") -> ""
        cred.schemaKey.contains("Member") -> "la membresía"
        cred.schemaKey.contains("Elector") -> "el elector"
        else -> "la credencial"
    }
}

/** Use-log title for a schema: "Pase" / "Membresía" / "Elector". */
fun presentTitle(schemaKey: String): String = when {
    schemaKey.contains("Elector") -> "Elector"
    schemaKey.contains("Member") -> "Membresía"
    schemaKey.contains("DayPass") -> "Pase"
    else -> "Presentación"
}

/**
 * Which credential answers THIS door tap. Rules:
 * - [DoorSession.chosenHash] is in the presentable set → it answers;
 * - else exactly one presentable credential → it answers;
 * - else null, which the caller must treat as a MISS.
 */
fun doorCredential(
    creds: List<StoredCredential>,
    revoked: Set<String> = emptySet(),
): StoredCredential? {
    val passes = presentable(creds, revoked)
    passes.find { it.credHash.equals(DoorSession.chosenHash, true) }?.let { return it }
    return passes.singleOrNull()
}

// --- APDU helpers and NDEF text-tag content -----------------------------

internal fun sw(code: Int): ByteArray =
    byteArrayOf(((code shr 8) and 0xFF).toByte(), (code and 0xFF).toByte())

/** Body of an ISO-DEP command APDU for the short-Lc form (`Lc data [Le]`,
 *  possibly empty); null when the bytes are malformed. */
internal fun apduBody(apdu: ByteArray): ByteArray? {
    if (apdu.size < 5) return ByteArray(0)
    val lc = apdu[4].toInt() and 0xFF
    if (apdu.size < 5 + lc) return null
    return apdu.copyOfRange(5, 5 + lc)
}

/** NDEF file content for one "en" text record; the short-record header
 *  (MB|ME|SR, well-known type 'T') is used when the payload fits. */
internal fun ndefFile(text: String): ByteArray {
    val payload = text.encodeToByteArray()
    val record = ByteArray(3 + payload.size)
    record[0] = 0x02                 // status byte: language code length
    record[1] = 0x65                 // 'e'
    record[2] = 0x6E                 // 'n'
    payload.copyInto(record, 3)
    val head = if (record.size < 256) {
        byteArrayOf(0xD1.toByte(), 0x01, record.size.toByte(), 'T'.code.toByte())
    } else {
        val n = record.size              // MB|ME, 4-byte payload length
        byteArrayOf(0xC1.toByte(), 0x01, (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte(), 'T'.code.toByte())
    }
    val nlen = head.size + record.size
    return byteArrayOf((nlen shr 8).toByte(), nlen.toByte()) + (head + record)
}
