/*
 * Turns a certificate and private key pair into an OfficialKey, signs and verifies SHA256withRSA
 * text with it, and builds the byte layouts and web3j call data that put a certificate into a seat
 * contract or take it out. openOfficialKey accepts the pair only when both share one RSA modulus,
 * and it stores the certificate as PEM with a SHA-256 fingerprint of its DER; later calls rebuild
 * the certificate from that PEM. seatPlan finds the 256-byte modulus and the notAfter time inside
 * the DER so that bindCall and releaseCall can pass those offsets along with the signature and the
 * statement. Every path that asks for the "BC" provider runs ensureFielProvider first. Statements
 * are newline-joined lines that open with a version mark, and signPossession and parseDocumentV1
 * check that layout before they sign or return anything.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.vault.OfficialKey
import java.io.ByteArrayInputStream
import java.io.StringReader
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Security
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Base64
import java.util.Locale
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Uint16

// === Lo del SAT ===================================================================
//
// Abre el paquete que da el SAT (FIEL/FIREL), firma con él y arma las llamadas
// que ponen o quitan el certificado en el contrato de asientos.

private const val MARK = "jalvenex:key:v1"
/**
 * Matches the whitespace-free, uppercased value: 3 or 4 letters (Ñ and & allowed), 6 digits, then
 * 3 letters or digits, for example ABC010101XY1, which is 12 characters.
 */
private val RFC_SHAPE = Regex("^[A-Z\u00d1&]{3,4}\\d{6}[A-Z0-9]{3}$")
/**
 * An 18-character shape: four letters with a vowel or X second, 6 digits, H or M, then two
 * letters, three consonants, one letter or digit and a final digit.
 */
private val CURP_SHAPE = Regex("^[A-Z][AEIOUX][A-Z]{2}\\d{6}[HM][A-Z]{2}[B-DF-HJ-NP-TV-Z]{3}[A-Z0-9]\\d$")
/**
 * Indexed by monthValue - 1, so January maps to "ene".
 */
private val MONTHS = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
/**
 * Dates are shown in this zone, so an instant just after midnight UTC can still show the previous
 * day.
 */
private val MEXICO: ZoneId = ZoneId.of("America/Mexico_City")

/** Lo que muestra el certificado: nombre, RFC, CURP y vigencia. */
fun certFace(subject: String, notAfter: String, now: Instant = Instant.now()): CertFace {
    // For each field, the first match wins, because later RDNs are only read while the field is
    // still blank.
    var name = ""
    var rfc = ""
    var curp = ""
    for ((rawKey, rawValue) in rdns(subject)) {
        val value = decodeDnValue(rawValue).trim()
        val key = rawKey.trim().uppercase(Locale.US)
        if (name.isBlank() && (key == "CN" || key == "2.5.4.3" || key == "OID.2.5.4.3")) name = personName(value)
        // RFC and CURP are looked for in every value, whatever its key, after removing spaces and
        // uppercasing.
        val shape = value.uppercase(Locale.US).replace(Regex("\\s"), "")
        if (rfc.isBlank() && RFC_SHAPE.matches(shape)) rfc = shape
        if (curp.isBlank() && CURP_SHAPE.matches(shape)) curp = shape
    }
    // If notAfter does not parse, the face shows the raw string and counts as not valid.
    val stamp = runCatching { Instant.parse(notAfter) }.getOrNull()
    return CertFace(name, rfc, curp, stamp?.let(::spanishDay) ?: notAfter, stamp?.isAfter(now) == true)
}

/** Los primeros cuatro, una elipsis y los últimos cuatro. */
fun shortFingerprint(hex: String): String {
    // Example: "0xabcdef0123456789" gives 16 characters, so the result is "abcd…6789". Values of
    // 12 characters or fewer come back whole, without the prefix.
    val clean = hex.removePrefix("0x").removePrefix("0X")
    if (clean.length <= 12) return clean
    return clean.take(4) + "\u2026" + clean.takeLast(4)
}

/**
 * Three lines: a fixed mark, the identity and the fingerprint, joined with "\n" and no trailing
 * newline.
 */
fun releaseStatement(did: String, fingerprint: String): String =
    listOf("jalvenex:key:release:v1", did, fingerprint).joinToString("\n")

fun documentStatement(name: String, hash: String, signer: String, scheme: String): String {
    // Newlines are turned into spaces so the title cannot add lines to the five-line layout, and
    // it is cut at 180 characters. A blank name becomes "Archivo".
    val title = name.replace('\n', ' ').replace('\r', ' ').trim().take(180).ifBlank { "Archivo" }
    // The hash is stored without 0x and in lowercase, so two spellings of one hash give the same
    // text. The hash and scheme are not checked here, only in parseDocumentV1.
    return listOf("jalvenex:documento:v1", title, hash.removePrefix("0x").removePrefix("0X").lowercase(Locale.ROOT), signer.replace('\n', ' ').replace('\r', ' ').trim(), scheme).joinToString("\n")
}

/**
 * The inverse of documentStatement. It returns null unless there are exactly 5 lines, the mark
 * matches, the scheme is one of the two accepted names, the hash is 64 hex characters, and the
 * title and signer are not blank.
 */
fun parseDocumentV1(message: String): DocumentStatement? {
    val lines = message.split('\n')
    if (lines.size != 5 || lines[0] != "jalvenex:documento:v1") return null
    if (lines[4] != "secp256k1" && lines[4] != "rsa-sha256") return null
    if (!Regex("[0-9a-fA-F]{64}").matches(lines[2]) || lines[1].isBlank() || lines[3].isBlank()) return null
    return DocumentStatement(lines[1], lines[2].lowercase(Locale.ROOT), lines[3], lines[4])
}

/**
 * Expects a 2048-bit key: both the modulus and the decoded signature must be exactly 256 bytes.
 */
fun seatPlan(key: OfficialKey, statement: String, signatureB64: String): SeatPlan {
    val cert = readCertificate(key.certificatePem.toByteArray(Charsets.ISO_8859_1))
    val der = cert.encoded
    val rsa = cert.publicKey as? RSAPublicKey ?: throw IllegalArgumentException("El certificado no es una llave RSA.")
    var modulus = rsa.modulus.toByteArray()
    // BigInteger.toByteArray adds a leading zero sign byte when the top bit is set, which makes
    // 257 bytes for a 2048-bit modulus. That byte is dropped here.
    if (modulus.size == 257 && modulus[0].toInt() == 0) modulus = modulus.copyOfRange(1, modulus.size)
    // El módulo se lleva a 256 bytes exactos para buscarlo tal cual dentro del DER.
    if (modulus.size > 256) modulus = modulus.copyOfRange(modulus.size - 256, modulus.size)
    // Left-pads a shorter modulus with zeros, as in the big-endian encoding inside the DER.
    if (modulus.size < 256) modulus = ByteArray(256).also { modulus.copyInto(it, 256 - modulus.size) }
    // Takes the first occurrence of the modulus bytes in the certificate DER. Its offset goes out
    // as a Uint16.
    val offset = indexOf(der, modulus)
    require(offset >= 0) { "No encuentro la llave dentro del certificado." }
    // key.notAfter comes from stamp, which keeps whole seconds, so it can equal the
    // seconds-precision time encoded in the DER.
    val wantTime = Instant.parse(key.notAfter).epochSecond
    val validOffset = expiryOffset(der, wantTime)
    require(validOffset >= 0) { "No encuentro la vigencia dentro del certificado." }
    val signature = Base64.getDecoder().decode(signatureB64)
    require(signature.size == 256) { "La firma no tiene el tamaño de la llave." }
    return SeatPlan(der, offset, validOffset, signature, statement.toByteArray(Charsets.UTF_8))
}

/**
 * Arguments, in this order: certificate DER, modulus offset, expiry offset, signature and
 * statement bytes.
 */
fun bindCall(plan: SeatPlan): String = encode("bind", listOf<Type<*>>(
    DynamicBytes(plan.cert),
    Uint16(BigInteger.valueOf(plan.modulusAt.toLong())),
    Uint16(BigInteger.valueOf(plan.expiryAt.toLong())),
    DynamicBytes(plan.signature),
    DynamicBytes(plan.statement),
))

/**
 * Same as bindCall without the expiry offset.
 */
fun releaseCall(plan: SeatPlan): String = encode("release", listOf<Type<*>>(
    DynamicBytes(plan.cert),
    Uint16(BigInteger.valueOf(plan.modulusAt.toLong())),
    DynamicBytes(plan.signature),
    DynamicBytes(plan.statement),
))

/** Lee un asiento en vivo: dueño (vacío si no hay) y el segundo campo. */
fun readKeySeat(rpcUrl: String, seat: String, fingerprint: String): KeySeatView {
    // Reads the contract's seats entry for the fingerprint as bytes32. Word 0 is the owner and
    // word 1 the second field.
    val raw = EthRpc(rpcUrl).ethCall(seat, encode("seats", listOf(bytes32(fingerprint))))
    val owner = readWord(raw, 0)
    // A zero owner word becomes an empty string. Any other value becomes 0x plus 40 hex digits,
    // left-padded with zeros.
    return KeySeatView(if (owner.signum() == 0) "" else "0x" + owner.toString(16).padStart(40, '0'), readWord(raw, 1).toLong())
}

// === Abrir el paquete y firmar con él ===========================================

/**
 * Lee el paquete del SAT. El .key puede ser DER (PKCS#8 cifrado o sin cifrar)
 * o PEM. La llave tiene que corresponder al certificado.
 */
fun openOfficialKey(certBytes: ByteArray, keyBytes: ByteArray, password: String, kind: String): OfficialKey {
    // Registers the provider before any "BC" lookup in the readers below.
    ensureFielProvider()
    val cert = readCertificate(certBytes)
    val rsaKey = readPrivateKey(keyBytes, password)
    val certRsa = cert.publicKey as? RSAPublicKey ?: throw IllegalArgumentException("El certificado no es una llave RSA.")
    val keyRsa = rsaKey as? RSAPrivateCrtKey ?: throw IllegalArgumentException("La llave no es RSA.")
    // Comparing moduli proves that the private key belongs to the certificate's public key.
    require(certRsa.modulus == keyRsa.modulus) { "La llave no corresponde al certificado." }
    // Any kind other than "FIREL" is labelled "FIEL".
    val label = if (kind == "FIREL") "FIREL" else "FIEL"
    return OfficialKey(
        kind = label,
        certificatePem = certificatePem(cert),
        pkcs8 = Base64.getEncoder().encodeToString(keyRsa.encoded),
        subject = cert.subjectX500Principal.getName("RFC2253"),
        issuer = cert.issuerX500Principal.getName("RFC2253"),
        serial = cert.serialNumber.toString(16),
        fingerprint = sha256(cert.encoded),
        notBefore = stamp(cert.notBefore.time),
        notAfter = stamp(cert.notAfter.time),
    )
}

/** Firma con SHA256withRSA usando la llave PKCS#8 en Base64. */
fun signOfficial(pkcs8: String, data: ByteArray): String {
    ensureFielProvider()
    // pkcs8 must be the Base64 PKCS#8 produced by openOfficialKey. A bad Base64 string or bad key
    // bytes throw instead of returning.
    val key = KeyFactory.getInstance("RSA", "BC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pkcs8)))
    return Signature.getInstance("SHA256withRSA", "BC").run {
        initSign(key)
        update(data)
        Base64.getEncoder().encodeToString(sign())
    }
}

/**
 * Returns false when the signature does not match. Base64 that cannot be decoded throws instead.
 */
fun verifyOfficial(certificatePem: String, message: ByteArray, signatureB64: String): Boolean {
    ensureFielProvider()
    val cert = readCertificate(certificatePem.toByteArray(Charsets.ISO_8859_1))
    return Signature.getInstance("SHA256withRSA", "BC").run {
        initVerify(cert)
        update(message)
        verify(Base64.getDecoder().decode(signatureB64))
    }
}

/**
 * Returns the fingerprint, the RFC2253 subject and the hex serial, computed the same way as in
 * openOfficialKey.
 */
fun certificateFacts(certificatePem: String): Triple<String, String, String> {
    val cert = readCertificate(certificatePem.toByteArray(Charsets.ISO_8859_1))
    return Triple(sha256(cert.encoded), cert.subjectX500Principal.getName("RFC2253"), cert.serialNumber.toString(16))
}

/**
 * Firma una prueba de posesión solo si el texto nombra esta identidad, esta
 * huella y este tipo de llave.
 */
fun signPossession(key: OfficialKey, did: String, statement: String): String {
    val lines = statement.split("\n")
    require(lines.size >= 6 && lines[0] == MARK) { "El texto no es una prueba de llave." }
    // The DID and fingerprint are compared without regard to case. The kind must match exactly.
    require(lines[1].equals(did, ignoreCase = true)) { "El texto nombra otra identidad." }
    require(lines[2].equals(key.fingerprint, ignoreCase = true)) { "El texto nombra otra huella." }
    require(lines[3] == key.kind) { "El texto nombra otro tipo de llave." }
    return signOfficial(key.pkcs8, statement.toByteArray(Charsets.UTF_8))
}

// === Internos ===================================================================

private fun readCertificate(bytes: ByteArray): X509Certificate {
    ensureFielProvider()
    // Normalizes CRLF and literal "\n" or "\r\n" escape text, so PEM kept in escaped form still
    // parses. The normalized text is used only to find PEM markers.
    val text = String(bytes, Charsets.ISO_8859_1).replace("\r\n", "\n").replace("\\r\\n", "\n").replace("\\n", "\n")
    // Without PEM markers, the original bytes are treated as DER, because the text replacements
    // above could alter binary data.
    val der = pemBody(text.toByteArray(Charsets.ISO_8859_1), "CERTIFICATE") ?: bytes
    return try {
        CertificateFactory.getInstance("X.509", "BC").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    } catch (_: Exception) {
        try {
            // Falls back to the platform's default X.509 factory if the "BC" one rejects the
            // bytes.
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
        } catch (_: Exception) {
            throw IllegalArgumentException("No reconozco el certificado.")
        }
    }
}

private fun readPrivateKey(bytes: ByteArray, password: String): PrivateKey {
    val text = String(bytes, Charsets.ISO_8859_1)
    // Any "-----BEGIN" marker sends the file to the PEM path. Otherwise it is read as DER.
    if (text.contains("-----BEGIN")) return readPem(text, password)
    return try {
        decryptPkcs8(bytes, password)
    } catch (e: IllegalArgumentException) {
        // IllegalArgumentException already carries the message meant for the user, so it is passed
        // through unchanged. Other exceptions fall through to reading the bytes as an unencrypted
        // PrivateKeyInfo.
        throw e
    } catch (_: Exception) {
        try {
            converter().getPrivateKey(PrivateKeyInfo.getInstance(bytes))
        } catch (_: Exception) {
            throw IllegalArgumentException("No reconozco el archivo de la llave.")
        }
    }
}

private fun readPem(text: String, password: String): PrivateKey {
    // Only the first PEM object in the text is read.
    val parsed = PEMParser(StringReader(text)).readObject() ?: throw IllegalArgumentException("No reconozco el archivo de la llave.")
    return when (parsed) {
        is PKCS8EncryptedPrivateKeyInfo -> decryptInfo(parsed, password)
        is PEMEncryptedKeyPair -> try {
            // Encrypted PEM key pairs are decrypted with the password, and any failure is reported
            // as a wrong password.
            converter().getKeyPair(parsed.decryptKeyPair(JcePEMDecryptorProviderBuilder().setProvider("BC").build(password.toCharArray()))).private
        } catch (_: Exception) { throw IllegalArgumentException("La contraseña no abre esta llave.") }
        is PEMKeyPair -> converter().getKeyPair(parsed).private
        is PrivateKeyInfo -> converter().getPrivateKey(parsed)
        else -> throw IllegalArgumentException("No reconozco el archivo de la llave.")
    }
}

private fun decryptPkcs8(der: ByteArray, password: String): PrivateKey {
    val info = try {
        // Bytes that do not parse as an encrypted PKCS#8 structure are not a wrong password: they
        // fail with an IllegalStateException, so readPrivateKey reads them as an unencrypted key.
        PKCS8EncryptedPrivateKeyInfo(der)
    } catch (_: Exception) { throw IllegalStateException("No reconozco el archivo de la llave.") }
    return decryptInfo(info, password)
}

private fun decryptInfo(info: PKCS8EncryptedPrivateKeyInfo, password: String): PrivateKey {
    return try {
        // Every decryption or conversion failure becomes the wrong-password message.
        converter().getPrivateKey(info.decryptPrivateKeyInfo(JcePKCSPBEInputDecryptorProviderBuilder().setProvider("BC").build(password.toCharArray())))
    } catch (_: Exception) {
        throw IllegalArgumentException("La contraseña no abre esta llave.")
    }
}

private fun converter(): JcaPEMKeyConverter = JcaPEMKeyConverter().setProvider("BC")

private fun certificatePem(cert: X509Certificate): String =
    "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray(Charsets.UTF_8)).encodeToString(cert.encoded) + "\n-----END CERTIFICATE-----"

/**
 * Decodes the Base64 between the first BEGIN and the first END marker, with all whitespace
 * removed. Returns null if either marker is missing.
 */
private fun pemBody(bytes: ByteArray, label: String): ByteArray? {
    val text = String(bytes, Charsets.ISO_8859_1)
    val begin = "-----BEGIN $label-----"
    val end = "-----END $label-----"
    val from = text.indexOf(begin)
    val to = text.indexOf(end)
    if (from < 0 || to < 0) return null
    return Base64.getDecoder().decode(text.substring(from + begin.length, to).replace(Regex("\\s"), ""))
}

private fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Drops milliseconds so the ISO text has whole seconds only.
 */
private fun stamp(epochMs: Long): String = Instant.ofEpochSecond(epochMs / 1000).toString()

/**
 * Splits the subject on commas that are not escaped by a backslash. The backslash is kept for
 * unescapeRfc2253. Example: "CN=A\,B,O=C" gives ("CN","A\,B") and ("O","C"). Multi-valued RDNs
 * joined by + are not split.
 */
private fun rdns(subject: String): List<Pair<String, String>> {
    val parts = mutableListOf<String>()
    val current = StringBuilder()
    var escaped = false
    for (char in subject) {
        when {
            escaped -> { current.append(char); escaped = false }
            char == '\\' -> { current.append(char); escaped = true }
            char == ',' -> { parts += current.toString(); current.clear() }
            else -> current.append(char)
        }
    }
    if (current.isNotEmpty()) parts += current.toString()
    return parts.mapNotNull { part ->
        val cut = part.indexOf('=')
        // A part with no "=" or one that starts with "=" is dropped.
        if (cut <= 0) null else part.substring(0, cut).trim() to part.substring(cut + 1).trim()
    }
}

private fun decodeDnValue(raw: String): String {
    val plain = unescapeRfc2253(raw)
    // RFC2253 writes values it cannot show as text as "#" plus hex DER. Those are decoded when
    // they hold a supported string type. Otherwise the text is kept as it is.
    if (plain.startsWith("#")) {
        val encoded = hexBytes(plain.drop(1))
        if (encoded != null) (derText(encoded))?.let { return it }
    }
    return plain
}

private fun unescapeRfc2253(raw: String): String {
    val out = StringBuilder()
    var index = 0
    while (index < raw.length) {
        val char = raw[index]
        if (char != '\\' || index + 1 >= raw.length) { out.append(char); index++; continue }
        val next = raw[index + 1]
        // A backslash before one of these special characters yields the character itself.
        if (next in "\"\\,+<>;") { out.append(next); index += 2; continue }
        if (index + 2 < raw.length && isHex(raw[index + 1]) && isHex(raw[index + 2])) {
            // A backslash with two hex digits becomes one character with that byte value. Example:
            // "\2C" gives ",".
            out.append(raw.substring(index + 1, index + 3).toInt(16).toChar()); index += 3; continue
        }
        // Any other escaped character is kept without its backslash. A backslash at the end of the
        // string stays.
        out.append(next); index += 2
    }
    return out.toString()
}

private fun hexBytes(hex: String): ByteArray? {
    val clean = hex.filterNot(Char::isWhitespace)
    // Returns null for empty, odd-length or non-hex input, so decodeDnValue keeps the raw text.
    if (clean.length < 2 || clean.length % 2 != 0 || !clean.all(::isHex)) return null
    return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

private fun derText(bytes: ByteArray): String? {
    if (bytes.size < 2) return null
    val tag = bytes[0].toInt() and 0xff
    // Accepts only the ASN.1 string tags UTF8String, PrintableString, IA5String and BMPString.
    if (tag != 0x0c && tag != 0x13 && tag != 0x16 && tag != 0x1e) return null
    var length = bytes[1].toInt() and 0xff
    var at = 2
    // Long-form length: the low 7 bits give the number of length bytes, and only 1 to 3 are
    // allowed. Example: 0x81 0xC8 means a 200-byte value that starts at index 3.
    if (length and 0x80 != 0) {
        val count = length and 0x7f
        if (count == 0 || count > 3 || bytes.size < 2 + count) return null
        at = 2 + count
        length = (0 until count).fold(0) { acc, index -> (acc shl 8) or (bytes[2 + index].toInt() and 0xff) }
    }
    if (at + length > bytes.size) return null
    val slice = bytes.copyOfRange(at, at + length)
    // BMPString is UTF-16BE. The other tags are read as UTF-8, which also covers ASCII.
    return if (tag == 0x1e) String(slice, Charsets.UTF_16BE) else String(slice, Charsets.UTF_8)
}

private fun personName(value: String): String {
    // Keeps the text before the first "/". Text that already has lowercase letters is returned
    // unchanged.
    val base = value.substringBefore("/").trim()
    if (base.any(Char::isLowerCase)) return base
    // All-caps text is recased word by word in the es-MX locale, and runs of spaces are collapsed.
    // Example: "FOO  BAR/BAZ" gives "Foo Bar".
    return base.lowercase(Locale.forLanguageTag("es-MX")).split(Regex("\\s+")).filter(String::isNotEmpty).joinToString(" ") { word ->
        word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.forLanguageTag("es-MX")) else it.toString() }
    }
}

private fun spanishDay(instant: Instant): String {
    val time = instant.atZone(MEXICO)
    // Example output: "7 mar 2030", with no zero padding on the day.
    return "${time.dayOfMonth} ${MONTHS[time.monthValue - 1]} ${time.year}"
}

private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
    // A simple byte-by-byte scan that returns the first offset where every byte matches, or -1 if
    // the needle is empty or longer than the haystack.
    if (needle.isEmpty() || needle.size > haystack.size) return -1
    for (offset in 0..haystack.size - needle.size) {
        if (needle.indices.all { haystack[offset + it] == needle[it] }) return offset
    }
    return -1
}

/**
 * Busca en el DER la última fecha UTCTime o GeneralizedTime que cae justo en
 * epochSeconds y devuelve dónde empieza, o -1.
 */
private fun expiryOffset(der: ByteArray, epochSeconds: Long): Int {
    var found = -1
    // The bound keeps offset + 14 inside the array. A DER shorter than 15 bytes leaves the range
    // empty, which gives -1.
    for (offset in 0..der.size - 15) {
        val tag = der[offset].toInt() and 0xff
        val seconds = when {
            // UTCTime: tag 0x17, length 13, YYMMDDHHMMSSZ, with Z at offset + 14.
            tag == 0x17 && der[offset + 1].toInt() == 13 && der.getOrNull(offset + 14) == 'Z'.code.toByte() ->
                utcSeconds(der, offset + 2, 2)
            // GeneralizedTime: tag 0x18, length 15, YYYYMMDDHHMMSSZ, with Z at offset + 16.
            tag == 0x18 && der[offset + 1].toInt() == 15 && offset + 17 <= der.size && der[offset + 16] == 'Z'.code.toByte() ->
                utcSeconds(der, offset + 2, 4)
            else -> null
        }
        // Later matches overwrite earlier ones, so the last match in the DER is the one returned.
        if (seconds != null && seconds == epochSeconds) found = offset
    }
    return found
}

private fun utcSeconds(der: ByteArray, start: Int, yearDigits: Int): Long? {
    val rawYear = digits(der, start, yearDigits) ?: return null
    // A two-digit year of 50 or more means 19xx, and a lower one means 20xx. For example, 49 gives
    // 2049 and 50 gives 1950.
    val year = if (yearDigits == 2) if (rawYear >= 50) 1900 + rawYear else 2000 + rawYear else rawYear
    val at = start + yearDigits
    val month = digits(der, at, 2) ?: return null
    val day = digits(der, at + 2, 2) ?: return null
    val hour = digits(der, at + 4, 2) ?: return null
    val minute = digits(der, at + 6, 2) ?: return null
    val second = digits(der, at + 8, 2) ?: return null
    // Impossible dates such as month 13 make ZonedDateTime throw, which is turned into null.
    return runCatching { ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneOffset.UTC).toEpochSecond() }.getOrNull()
}

private fun digits(der: ByteArray, start: Int, length: Int): Int? {
    if (start + length > der.size) return null
    var value = 0
    for (offset in 0 until length) {
        val digit = der[start + offset].toInt() and 0xff
        // Only ASCII digits are accepted. Any other byte makes the whole field null.
        if (digit !in 48..57) return null
        value = value * 10 + (digit - 48)
    }
    return value
}

private fun ensureFielProvider() {
    val provider = Security.getProvider("BC")
    // If "BC" is missing or registered by another class, a full BouncyCastleProvider is installed
    // at position 1 under that name, so every "BC" lookup in this code gets it.
    if (provider !is BouncyCastleProvider) {
        Security.removeProvider("BC")
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }
}

private fun isHex(char: Char): Boolean = char in '0'..'9' || char in 'a'..'f' || char in 'A'..'F'
