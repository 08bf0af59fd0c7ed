/*
 * Turns raw APDUs from a door frame into DoorApdu values and builds the signed byte replies sent
 * back. parseDoorApdu dispatches on the INS byte and uses apduData to cut the Lc-counted body.
 * enrollResponse signs a 16-byte challenge like the one Identify carries. doorHead signs one like
 * Present's and appends the JWT length. doorChunk slices the JWT by an offset and length like
 * those a Read carries, so a long credential goes out in pieces after the head.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.addressFromPrivateKey
import app.jalvenex.aura.identity.personalSign
import org.web3j.utils.Numeric
import java.io.IOException

/** Esquema del JWT Day Pass. */
const val DOOR_DAY_SCHEMA = "jalvenex:DayPass:v1"

/** Esquema del JWT Member. */
const val DOOR_MEMBER_SCHEMA = "jalvenex:Member:v1"

/** AID propio de la puerta: `F0` + "JALVENEX" + `01`. */
val DOOR_AID: ByteArray = byteArrayOf(0xF0.toByte(), 0x50, 0x45, 0x52, 0x41, 0x4E, 0x54, 0x4F, 0x01)

/**
 * Parsea un APDU recibido a un comando. Tolerante: si no se puede
 * parsear, devuelve [DoorApdu.Unsupported].
 */
@Throws(IOException::class)
fun parseDoorApdu(apdu: ByteArray): DoorApdu {
    // Fewer than 4 bytes cannot hold CLA, INS, P1 and P2, so no byte past them is read.
    if (apdu.size < 4) return DoorApdu.Unsupported
    val ins = apdu[1].toInt() and 0xFF
    val p1 = apdu[2].toInt() and 0xFF

    // SELECT por AID
    if (ins == 0xA4 && p1 == 0x04) {
        // Null means Lc promised more bytes than arrived; any other body, including an empty one,
        // gives UnknownAid.
        val data = apduData(apdu) ?: return DoorApdu.Unsupported
        return if (data.contentEquals(DOOR_AID)) DoorApdu.Select else DoorApdu.UnknownAid
    }
    if (ins == 0x10) {
        val data = apduData(apdu) ?: return DoorApdu.Unsupported
        // The challenge must be exactly 16 bytes, neither shorter nor longer.
        if (data.size != 16) return DoorApdu.Unsupported
        return DoorApdu.Identify(data.copyOf())
    }
    if (ins == 0x20) {
        val data = apduData(apdu) ?: return DoorApdu.Unsupported
        // The body is the 16-byte challenge plus at most 48 bytes of place text.
        if (data.size !in 16..64) return DoorApdu.Unsupported
        // Only spaces, letters, digits and `.,:-` survive, cut to 40 chars; a body of 16 bytes
        // plus "Sala 3!" gives the place "Sala 3".
        val place = if (data.size == 16) "" else {
            // bytes UTF-8 tras los 16 del reto, saneados y acotados
            String(data, 16, data.size - 16, Charsets.UTF_8)
                .filter { it == ' ' || it.isLetterOrDigit() || it in ".,:-" }.take(40)
        }
        val challenge = data.copyOfRange(0, 16)
        return DoorApdu.Present(challenge, place)
    }
    if (ins == 0x22) return DoorApdu.Show
    // Read needs a fifth byte, taken here as Le rather than Lc.
    if (ins == 0x21 && apdu.size >= 5) {
        // P1 and P2 form a big-endian offset, so 0x01 0x2C gives 300 and the maximum is 65535.
        val offset = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
        val le = apdu[4].toInt() and 0xFF
        // Le 0 is read as 200 bytes, not 256.
        return DoorApdu.Read(offset, if (le == 0) 200 else le)
    }
    if (ins == 0x30) {
        val data = apduData(apdu) ?: return DoorApdu.Unsupported
        if (data.size != 4) return DoorApdu.Unsupported
        // Four big-endian bytes, so 00 00 01 2C announces 300.
        val size = ((data[0].toInt() and 0xFF) shl 24) or
            ((data[1].toInt() and 0xFF) shl 16) or
            ((data[2].toInt() and 0xFF) shl 8) or
            (data[3].toInt() and 0xFF)
        // Zero, negative sizes (top bit set) and anything above 60000 are refused.
        if (size <= 0 || size > 60000) return DoorApdu.Unsupported
        return DoorApdu.Begin(size)
    }
    if (ins == 0x31) {
        val data = apduData(apdu) ?: return DoorApdu.Unsupported
        // The offset comes from P1P2 as in Read; a 4-byte APDU yields an empty chunk, since
        // apduData returns an empty body when there is no Lc.
        val offset = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
        return DoorApdu.Write(offset, data.copyOf())
    }
    if (ins == 0x32) return DoorApdu.Commit
    return DoorApdu.Unsupported
}

/** Mensaje a firmar para el enrolamiento ante un marco. */
fun enrollMessage(challengeHex: String, address: String): String =
    "jalvenex:enroll:$challengeHex:${address.lowercase()}"

/** Respuesta de identificación (85 B): `address(20) || firma(65)` sobre un reto del marco. */
fun enrollResponse(privateKey: String, challenge: ByteArray): ByteArray {
    // The layout is fixed: 20 address bytes, then a 65-byte signature, 85 bytes in all.
    require(challenge.size == 16) { "reto" }
    val address = addressFromPrivateKey(privateKey)
    val addressBytes = Numeric.hexStringToByteArray(address)
    require(addressBytes.size == 20) { "dirección" }
    // The signed text embeds "0x" plus 32 lowercase hex digits of the challenge, and the address
    // lowercased by enrollMessage.
    val signature = personalSign(privateKey, enrollMessage("0x" + fixedHex(challenge), address))
    val sigBytes = Numeric.hexStringToByteArray(signature)
    require(sigBytes.size == 65) { "firma" }
    return addressBytes + sigBytes
}

/** Respuesta por acceso: `credHash(32) || firma(65)` = 97 B sobre el reto del marco. */
fun doorResponse(privateKey: String, credHash: String, challenge: ByteArray): ByteArray {
    require(challenge.size == 16) { "reto" }
    val h = Numeric.hexStringToByteArray(credHash)
    require(h.size == 32) { "credHash" }
    // The text comes from shareMessage with the hex challenge and credHash exactly as passed in.
    val sig = personalSign(privateKey, shareMessage("0x" + fixedHex(challenge), credHash))
    val sigBytes = Numeric.hexStringToByteArray(sig)
    require(sigBytes.size == 65) { "firma" }
    return h + sigBytes
}

/** Cabecera de PRESENTAR: la respuesta (97) + `totalLen(2,BE)` = 99 B. */
fun doorHead(privateKey: String, credHash: String, challenge: ByteArray, jwt: ByteArray): ByteArray {
    // The length has to fit in the two bytes appended below.
    require(jwt.size <= 0xFFFF) { "credencial larga" }
    val resp = doorResponse(privateKey, credHash, challenge)
    // Big-endian, so a 300-byte JWT appends 01 2C.
    return resp + byteArrayOf((jwt.size shr 8 and 0xFF).toByte(), (jwt.size and 0xFF).toByte())
}

/** Una tajada del JWT desde `offset`, de hasta `length` bytes; vacía si está fuera de rango. */
fun doorChunk(jwt: ByteArray, offset: Int, length: Int): ByteArray {
    // An offset equal to jwt.size passes the check and yields an empty slice.
    if (offset < 0 || offset > jwt.size || length <= 0) return ByteArray(0)
    // The final slice may be short: with 300 bytes, offset 200 and length 200 it holds 100 bytes.
    val end = minOf(jwt.size, offset + length)
    return jwt.copyOfRange(offset, end)
}

/** Datos de un APDU ISO (bytes tras la cabecera de 5); null si malformado. */
private fun apduData(apdu: ByteArray): ByteArray? {
    // With no Lc byte the body counts as empty rather than malformed.
    if (apdu.size < 5) return ByteArray(0)
    val len = apdu[4].toInt() and 0xFF
    // Any bytes after 5 + Lc are ignored.
    if (apdu.size < 5 + len) return null
    return apdu.copyOfRange(5, 5 + len)
}

/** Hex en minúsculas, dos dígitos por byte, sin prefijo. */
private fun fixedHex(raw: ByteArray): String =
    raw.joinToString("") { "%02x".format(it) }
