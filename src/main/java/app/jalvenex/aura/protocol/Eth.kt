/*
 * Builds ABI calldata for web3j contract calls and decodes raw hex call results by hand: integers,
 * addresses, booleans, strings, string arrays and an attribute tuple. Each decoder checks lengths
 * and offsets itself and returns zero, an empty value or null instead of throwing on short or
 * inconsistent data. The text decoders work on hex characters, so every ABI byte offset is
 * doubled. sendContract signs a call and submits it through EthRpc, then waits for the receipt,
 * and friendlyChain turns its failures into user messages.
 */
package app.jalvenex.aura.protocol

import java.math.BigInteger
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Bytes32
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

// Codificación mínima de llamadas y lectura de respuestas con web3j.

const val NATIVE_TOKEN = "0x0000000000000000000000000000000000000000"

fun encode(name: String, args: List<Type<*>>): String =
    FunctionEncoder.encode(Function(name, args, emptyList()))

/**
 * The value is left-padded to 64 hex digits and then copied right-aligned into 32 bytes, so "0xab"
 * becomes 31 zero bytes followed by 0xab.
 */
fun bytes32(hex: String): Bytes32 = Bytes32(Numeric.hexStringToByteArray(padHex32(hex)).let {
    val b = ByteArray(32); System.arraycopy(it, 0, b, 32 - it.size.coerceAtMost(32), it.size.coerceAtMost(32)); b
})

/** bytes32 con texto ASCII/UTF-8 a la izquierda (nombres de atributo). */
fun asciiBytes32(text: String): Bytes32 {
    require(text.toByteArray().size in 1..32) { "nombre de atributo 1..32 bytes" }
    val out = ByteArray(32)
    val raw = text.toByteArray(Charsets.UTF_8)
    System.arraycopy(raw, 0, out, 0, raw.size)
    return Bytes32(out)
}

fun address(value: String): Address = Address(value)

fun u256(value: BigInteger): Uint256 = Uint256(value)

/**
 * An empty or bare "0x" reply reads as zero instead of failing to parse.
 */
fun readUint(data: String): BigInteger =
    BigInteger(data.removePrefix("0x").ifEmpty { "0" }, 16)

/**
 * Returns the index-th 32-byte word, or zero when the reply is too short. For example, index 1
 * reads hex characters 64 to 127.
 */
fun readWord(data: String, index: Int): BigInteger {
    val body = data.removePrefix("0x")
    val start = index * 64
    if (body.length < start + 64) return BigInteger.ZERO
    return BigInteger(body.substring(start, start + 64), 16)
}

/**
 * Lee un arreglo ABI dinámico de textos (1..32 elementos). Los textos vacíos
 * o fuera de rango se omiten.
 */
fun readDynamicTexts(raw: String): List<String> {
    val body = raw.removePrefix("0x")
    // At least the offset word and the length word must be present.
    if (body.length < 128) return emptyList()
    // The ABI offset counts bytes, so it is doubled. For example, 0x20 means the array starts 64
    // hex characters in.
    val tuple = abiWord(body, 0) * 2
    if (tuple < 0 || body.length < tuple + 64) return emptyList()
    val length = abiWord(body, tuple)
    if (length !in 1..32) return emptyList()
    return (0 until length).mapNotNull { index ->
        val head = tuple + 64 + (index * 64)
        if (body.length < head + 64) return@mapNotNull null
        // Each element offset is measured from just after the array's length word, which is why
        // tuple + 64 is added before doubling.
        val stringOffset = tuple + 64 + abiWord(body, head) * 2
        readAbiUtf8(body, stringOffset).takeIf { it.isNotEmpty() }
    }
}

/**
 * Decodes a fixed-size string array of 1 to 8 entries. Element offsets count from the array start
 * itself, because it has no length word, and blank entries are dropped.
 */
fun readFixedTexts(raw: String, count: Int): List<String> {
    val body = raw.removePrefix("0x")
    if (count !in 1..8 || body.length < 64) return emptyList()
    val tuple = abiWord(body, 0) * 2
    if (tuple < 0 || body.length < tuple + count * 64) return emptyList()
    return (0 until count).mapNotNull { index ->
        val stringOffset = tuple + abiWord(body, tuple + index * 64) * 2
        readAbiUtf8(body, stringOffset).takeIf { it.isNotBlank() }
    }
}

/**
 * Returns -1 when the word runs past the end or is not valid hex, and every caller treats -1 as
 * "stop".
 */
private fun abiWord(body: String, at: Int): Int =
    if (at < 0 || body.length < at + 64) -1
    else runCatching { BigInteger(body.substring(at, at + 64), 16).toInt() }.getOrDefault(-1)

private fun readAbiUtf8(body: String, at: Int): String {
    if (at < 0 || body.length < at + 64) return ""
    val size = abiWord(body, at)
    val end = at + 64 + size * 2
    // Lengths above 600 bytes, and strings that would run past the data, give "" so callers
    // discard them.
    if (size !in 0..600 || end > body.length) return ""
    return body.substring(at + 64, end)
        .chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
        .toString(Charsets.UTF_8)
}

/** Traduce errores de la cadena a mensajes para el usuario; los mensajes largos se reemplazan. */
fun friendlyChain(t: Throwable): String {
    // The checks run from most specific to most general: the known error texts are tested before
    // the generic revert extraction.
    val raw = t.message ?: return "No se pudo escribir en la cadena"
    if (raw.contains("cannot be converted to JSONObject") || raw.startsWith("Value Too")) {
        return "La red de prueba está saturada. Espera un momento y vuelve a abrir la votación."
    }
    if (raw.contains("AlreadyVoted", ignoreCase = true)) return "Este voto ya está en la urna."
    if (raw.contains("0xd8b70849") || raw.contains("DuplicateBallot", ignoreCase = true)) {
        return "Esa opción ya tiene una boleta idéntica. Actualiza CiGo y vuelve a votar."
    }
    // The reason is captured up to a quote or backslash, because it can sit inside an embedded
    // JSON message. A later "Name: detail" keeps only "detail".
    val revert = Regex("revert:\\s*([^\"\\\\]+)").find(raw)?.groupValues?.getOrNull(1)?.trim()
    if (revert != null) {
        if (revert.contains("already anchored")) return "Ya está anclada en Paseo."
        if (revert.contains("not authorized")) return "Esta identidad aún no puede atestar ese esquema."
        return revert.substringAfter(": ").ifBlank { revert }
    }
    // Unrecognised messages longer than 160 characters are replaced by the generic text.
    return if (raw.length > 160) "No se pudo escribir en la cadena" else raw
}

/**
 * Keeps the last 40 hex digits, left-pads short input, and returns the checksummed form.
 */
fun readAddress(data: String): String =
    Keys.toChecksumAddress("0x" + data.removePrefix("0x").takeLast(40).padStart(40, '0'))

fun readBool(data: String): Boolean = readUint(data) != BigInteger.ZERO

/**
 * Decodifica un arreglo dinámico de address (head/tail):
 *   word 0: offset del arreglo
 *   ese offset apunta a: [length: 32][addresses: 32 cada una, palabra completa]
 */
fun readAddressArray(data: String): List<String> {
    // Unlike the text decoders, this one works on bytes, so offsets are used directly without
    // doubling.
    val bytes = Numeric.hexStringToByteArray(data)
    if (bytes.size < 64) return emptyList()
    val offset = BigInteger(1, bytes.copyOfRange(0, 32)).toInt()
    if (offset < 0 || offset + 32 > bytes.size) return emptyList()
    val count = BigInteger(1, bytes.copyOfRange(offset, offset + 32)).toInt()
    // Counts above 256 are rejected as corrupt, and a count that overruns the data returns only
    // the addresses already read.
    if (count !in 0..256) return emptyList()

    val result = mutableListOf<String>()
    var pos = offset + 32
    repeat(count) {
        if (pos + 32 > bytes.size) return result
        val word = Numeric.toHexStringNoPrefix(bytes.copyOfRange(pos, pos + 32))
        result += Keys.toChecksumAddress("0x" + word.takeLast(40))
        pos += 32
    }
    return result
}

/**
 * Decodes a single ABI string: the offset word points to a length word, followed by that many
 * UTF-8 bytes.
 */
fun readAbiString(data: String): String {
    val bytes = Numeric.hexStringToByteArray(data)
    if (bytes.size < 64) return ""
    val offset = BigInteger(1, bytes.copyOfRange(0, 32)).toInt()
    if (offset < 0 || offset + 32 > bytes.size) return ""
    val length = BigInteger(1, bytes.copyOfRange(offset, offset + 32)).toInt()
    if (length < 0 || offset + 32 + length > bytes.size) return ""
    return String(bytes, offset + 32, length, Charsets.UTF_8)
}

/** bytes32 en hex a texto, cortando los bytes nulos finales. */
fun asciiFromBytes32(data: String): String {
    val raw = Numeric.hexStringToByteArray(data)
    // Only the last 32 bytes are used, and trailing zero padding is trimmed.
    val b = if (raw.size >= 32) raw.copyOfRange(raw.size - 32, raw.size) else raw
    var end = b.size
    while (end > 0 && b[end - 1].toInt() == 0) end--
    return String(b, 0, end, Charsets.UTF_8)
}

/** Decodifica retorno de getAttribute -> (bytes value, uint64 validUntil, bool exists). */
fun decodeGetAttribute(data: String): StoredAttribute? {
    val b = Numeric.hexStringToByteArray(data)
    // The three head words (offset, validUntil, exists) must be present before the tail is read.
    if (b.size < 96) return null
    val offset = BigInteger(1, b.copyOfRange(0, 32)).toInt()
    val validUntil = BigInteger(1, b.copyOfRange(32, 64)).toLong()
    val exists = BigInteger(1, b.copyOfRange(64, 96)) != BigInteger.ZERO
    if (offset < 0 || offset + 32 > b.size) return null
    val len = BigInteger(1, b.copyOfRange(offset, offset + 32)).toInt()
    if (len < 0 || offset + 32 + len > b.size) return null
    return StoredAttribute(b.copyOfRange(offset + 32, offset + 32 + len), validUntil, exists)
}

fun readUint8(data: String): Int = readUint(data).toInt()

/** Firma y envía una llamada a un contrato. */
fun sendContract(
    rpc: EthRpc,
    privateKey: String,
    chainId: Long,
    to: String,
    data: String,
    value: BigInteger = BigInteger.ZERO,
): String {
    // Steps run in a fixed order: nonce, gas price, gas estimate, signing with chainId, sending,
    // and then blocking on the receipt.
    val credentials = Credentials.create(privateKey)
    val nonce = rpc.getNonce(credentials.address)
    var gasPrice = rpc.gasPrice()
    // Precio de gas con un piso de 1e12 wei más un pequeño jitter según la hora.
    val floor = BigInteger("1000000000000") // 1e12 wei
    if (gasPrice < floor) gasPrice = floor
    // The millisecond remainder adds at most 999,999 wei to the gas price.
    gasPrice = gasPrice.add(BigInteger.valueOf(System.currentTimeMillis() % 1_000_000))
    // Margen de 1.5x sobre la estimación, con un mínimo de 21000.
    val gasLimit = (rpc.estimateGas(credentials.address, to, data, value) * BigInteger.valueOf(3) / BigInteger.valueOf(2))
        .max(BigInteger.valueOf(21_000))
    val tx = RawTransaction.createTransaction(nonce, gasPrice, gasLimit, to, value, data)
    val signed = Numeric.toHexString(TransactionEncoder.signMessage(tx, chainId, credentials))
    val hash = rpc.sendRaw(signed)
    val receipt = rpc.waitReceipt(hash)
    // Only status 0x1 counts as success, so a reverted or status-less receipt raises an error even
    // though the hash was already sent.
    if (receipt.optString("status") !in listOf("0x1", "0x01")) {
        error("La cadena rechazó la transacción")
    }
    return hash
}

fun formatPas(wei: BigInteger): String {
    val base = BigInteger.TEN.pow(18)
    val whole = wei / base
    // Trailing zeros are trimmed and at most six decimals are kept. For example, 1.5e18 wei gives
    // whole 1 and frac "5", so the result is "1.5 PAS".
    val frac = (wei % base).toString().padStart(18, '0').trimEnd('0').take(6)
    return "$whole.${frac.ifEmpty { "0" }} PAS"
}

/**
 * Accepts "0x" hex or decimal text, and blank input means zero.
 */
fun weiOf(raw: String): BigInteger {
    val s = raw.trim().ifEmpty { "0" }
    return if (s.startsWith("0x")) Numeric.toBigInt(s) else BigInteger(s)
}

private fun padHex32(hex: String): String = "0x" + hex.removePrefix("0x").padStart(64, '0')
