package app.jalvenex.aura

import android.nfc.Tag
import android.nfc.tech.IsoDep
import app.jalvenex.aura.protocol.DOOR_AID
import java.io.IOException

/**
 * Lee lo que el otro CiGo presenta al acercarse: credHash, firma de presencia y,
 * si la hay, la credencial de opinión junto con su lista de credenciales.
 */
@Throws(IOException::class)
fun readPeer(tag: Tag, challenge: ByteArray): PeerBundle {
    check(challenge.size == 16) { "El reto no está listo." }
    val iso = IsoDep.get(tag) ?: error("Acerca el otro CiGo por la parte de atrás.")
    iso.connect(); iso.timeout = 8000
    try {
        check(swOk(iso.transceive(selectApdu()))) {
            "Ese teléfono no contestó como CiGo. Déjalo en Presentar."
        }
        // Cabecera = 97 u 99 bytes: credHash + firma (+ uint16 con la longitud del JWT de opinión).
        val head = parseHead(iso.transceive(presentApdu(challenge, "")))
        val pair = if (head.jwtLen == 0) PairJwt(null, "")
                   else splitPresented(readChunks(iso, head.jwtLen))
        val viaShow = runCatching { parseShow(iso.transceive(showApdu())) }.getOrNull()
        return PeerBundle(head.credHash, head.signature, pair.jwt, viaShow ?: pair.show)
    } finally { runCatching { iso.close() } }
}

/** Parsea la cabecera: 97 = credHash(32)+firma(65), sin JWT de opinión;
    99 = añade el uint16 BE con la longitud del JWT de opinión. */
private fun parseHead(r: ByteArray): Head {
    if (!swOk(r)) error("El otro CiGo no completó el toque. Déjalo abierto en Presentar.")
    val b = r.copyOf(r.size - 2)
    if (b.size != 97 && b.size != 99) error("El teléfono contestó con un tamaño inesperado.")
    val credHash = b.copyOfRange(0, 32).joinToString("") { "%02x".format(it) }
    val signature = b.copyOfRange(32, 97).joinToString("") { "%02x".format(it) }
    val jwtLen = if (b.size == 99)
        ((b[97].toInt() and 0xFF) shl 8) or (b[98].toInt() and 0xFF) else 0
    return Head("0x" + credHash, "0x" + signature, jwtLen)
}

/** Lee en trozos de ≤96 bytes el JWT de opinión hasta la longitud declarada. Cae a ≤48
    si el trozo grande no sale bien; una respuesta fallida o vacía lanza. */
private fun readChunks(iso: IsoDep, length: Int): ByteArray {
    val out = ArrayList<Byte>()
    var off = 0; var chunk = 96
    while (off < length) {
        var want = minOf(chunk, length - off)
        var r = iso.transceive(readApdu(off, want))
        if (!swOk(r) && want > 48) {       // reintenta con trozos más pequeños
            want = minOf(48, length - off); chunk = 48
            r = iso.transceive(readApdu(off, want))
        }
        if (!swOk(r)) error("La credencial llegó incompleta.")
        val data = r.copyOf(r.size - 2)
        if (data.isEmpty()) error("La credencial llegó incompleta.")
        data.forEach { out.add(it) }; off += data.size
    }
    return out.toByteArray()
}

/** Si el primer byte es `0x01`, le siguen un byte de longitud y la lista de credenciales;
    la cola es el JWT. Si no, todo es el JWT. */
private fun splitPresented(buf: ByteArray): PairJwt {
    if (buf.isEmpty()) return PairJwt(null, "")
    if (buf[0] == 1.toByte() && buf.size >= 2) {
        val slen = buf[1].toInt() and 0xFF
        if (buf.size >= 2 + slen) {
            val keys = String(buf.copyOfRange(2, 2 + slen), Charsets.UTF_8)
            if (Regex("(?:[A-Za-z]+(?:,[A-Za-z]+)*)?").matches(keys)) {
                val show = if (keys.isEmpty()) emptyList() else keys.split(',').filter { it.isNotBlank() }
                return PairJwt(show, String(buf.copyOfRange(2 + slen, buf.size), Charsets.UTF_8))
            }
        }
    }
    return PairJwt(null, String(buf, Charsets.UTF_8))
}

private fun selectApdu(): ByteArray = ByteArray(5 + DOOR_AID.size).also {
    it[0] = 0x00.toByte(); it[1] = 0xA4.toByte(); it[2] = 0x04.toByte(); it[3] = 0x00.toByte()
    it[4] = DOOR_AID.size.toByte(); DOOR_AID.copyInto(it, 5)
}

/** Orden de presentación: el reto seguido del lugar (máx. 40 bytes). */
private fun presentApdu(challenge: ByteArray, place: String): ByteArray {
    val p = place.toByteArray(Charsets.UTF_8).take(40).toByteArray()
    return byteArrayOf(0x00, 0x20, 0x00, 0x00, (challenge.size + p.size).toByte()) + (challenge + p)
}

/** Pide al otro CiGo su lista de credenciales. */
private fun showApdu(): ByteArray = byteArrayOf(0x00, 0x22, 0x00, 0x00)

/** Parsea la lista devuelta (con `90 00` al final): si el otro CiGo no contestó OK
    o la lista no casa con el formato, devuelve null. */
private fun parseShow(buf: ByteArray): List<String>? {
    if (!swOk(buf)) return null
    val keys = String(buf.copyOf(buf.size - 2), Charsets.UTF_8).trim()
    if (!Regex("(?:[A-Za-z]+(?:,[A-Za-z]+)*)?").matches(keys)) return null
    return if (keys.isEmpty()) emptyList() else keys.split(',').filter { it.isNotBlank() }
}

private fun readApdu(offset: Int, length: Int): ByteArray =
    byteArrayOf(0x00, 0x21, (offset shr 8).toByte(), offset.toByte(), length.toByte())

private fun swOk(b: ByteArray): Boolean =
    b.size >= 2 && b[b.size - 2] == 0x90.toByte() && b[b.size - 1] == 0x00.toByte()

/** Lee solo la dirección que presenta el otro CiGo. */
fun readHolder(tag: Tag, challenge: ByteArray): String {
    check(challenge.size == 16) { "El reto no está listo." }
    val iso = IsoDep.get(tag) ?: error("Acerca el otro CiGo, desbloqueado.")
    iso.connect(); iso.timeout = 8000
    try {
        check(swOk(iso.transceive(selectApdu()))) {
            "Ese teléfono no contestó como CiGo. Déjalo abierto."
        }
        val r = iso.transceive(byteArrayOf(0x00, 0x10, 0x00, 0x00, 0x10) + challenge)
        if (!swOk(r)) {
            // Estado 69 85: el otro CiGo está bloqueado.
            val locked = r.size >= 2 && r[r.size - 2] == 0x69.toByte() && r[r.size - 1] == 0x85.toByte()
            error(if (locked) "El otro CiGo está bloqueado." else "No se pudo leer la dirección.")
        }
        val data = r.copyOfRange(0, r.size - 2)
        if (data.size < 20) error("La dirección llegó incompleta.")
        return "0x" + data.copyOfRange(0, 20).joinToString("") { "%02x".format(it) }
    } finally { runCatching { iso.close() } }
}
