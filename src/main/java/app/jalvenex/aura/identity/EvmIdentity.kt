/*
 * Derives secp256k1 keys from a mnemonic along a fixed BIP-44 Ethereum branch, then turns them
 * into checksummed addresses, DIDs and 32-byte Substrate account ids, and signs and verifies with
 * them through web3j. It produces two signature formats: 65-byte hex r||s||v for EIP-191
 * personal_sign, built by signatureHex, and base64url 64-byte r||s for ES256K JWS. Each format has
 * a verifier that recovers the public key and compares addresses without regard to case. Private
 * keys arrive as hex with or without 0x and pass through normalizeKey and ecKeyPair before use.
 * The keccak helpers hash UTF-8 text into 0x hex, and schema ids come from them.
 */
package app.jalvenex.aura.identity

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.ECDSASignature
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/** Rutas BIP-44 de las llaves de controlador, autenticación y aserción. */
const val ETH_PATH_CONTROLLER = "m/44'/60'/0'/0/0"
/**
 * These are indices 1 and 2 of the same branch that deriveSecp builds, and the last path segment
 * equals its index argument.
 */
const val ETH_PATH_AUTHENTICATION = "m/44'/60'/0'/0/1"
const val ETH_PATH_ASSERTION = "m/44'/60'/0'/0/2"

/** `did:jalvenex:<red>:<address EIP-55>`. */
fun formatDid(network: String, address: String): String =
    "did:jalvenex:$network:${Keys.toChecksumAddress(address)}"

/** Address EVM (20 bytes) -> accountId32 Substrate (32 bytes):
 *  bytes20(evm) || 0xee * 12. */
fun ethAddressToAccountId32(address: String): String {
    // Lowercasing lets a checksummed address pass. Forty hex characters plus 24 'e' characters
    // give 64 hex characters, which is 32 bytes.
    val clean = address.removePrefix("0x").lowercase(Locale.ROOT)
    // Only the length is enforced, and any other length throws IllegalArgumentException.
    require(clean.length == 40) { "dirección inválida: $address" }
    return "0x" + clean + "ee".repeat(12)
}

/** Deriva la llave secp256k1 del indice dado y su address
 *  via web3j (BIP-32 + curva, sin reimplementar criptografia). */
fun deriveSecp(mnemonic: String, index: Int): SecpKey {
    // The passphrase is always empty, and normalizing the mnemonic makes extra spaces or newlines
    // yield the same seed.
    val seed = MnemonicUtils.generateSeed(normalizeMnemonic(mnemonic), "")
    val master = Bip32ECKeyPair.generateKeyPair(seed)
    // The first three levels (44', 60', 0') are hardened and the last two (0, index) are not,
    // which matches the path string stored in SecpKey.
    val keyPair = Bip32ECKeyPair.deriveKeyPair(
        master,
        intArrayOf(
            44 or Bip32ECKeyPair.HARDENED_BIT,
            60 or Bip32ECKeyPair.HARDENED_BIT,
            0 or Bip32ECKeyPair.HARDENED_BIT,
            0,
            index,
        ),
    )
    // Padding to 64 hex characters keeps a full 32-byte form for keys whose leading bytes are
    // zero.
    val privateKey = "0x" + Numeric.toHexStringNoPrefixZeroPadded(keyPair.privateKey, 64)
    return SecpKey(
        path = "m/44'/60'/0'/0/$index",
        privateKey = privateKey,
        address = Keys.toChecksumAddress(Credentials.create(privateKey).address),
    )
}

/** Address EVM (EIP-55) de una llave privada hex. */
fun addressFromPrivateKey(privateKey: String): String =
    Keys.toChecksumAddress(Credentials.create(normalizeKey(privateKey)).address)

/**
 * `personal_sign` EVM (EIP-191): firma del mensaje con prefijo
 * `\x19Ethereum Signed Message:`. Devuelve la firma como
 * `0x` + r(32) || s(32) || v(1).
 */
fun personalSign(privateKey: String, message: String): String {
    val keyPair = ecKeyPair(privateKey)
    // Kotlin's toByteArray encodes UTF-8, and web3j adds the EIP-191 prefix with the byte length
    // before hashing with keccak.
    val signature = Sign.signPrefixedMessage(message.toByteArray(), keyPair)
    return signatureHex(signature)
}

/**
 * Recupera la address EIP-55 que firmó un `personal_sign`: la recuperación
 * ECDSA del message-hash con prefijo EIP-191. Exige la firma en hex de
 * 65 bytes (r || s || v).
 */
fun recoverPersonal(message: String, signatureHex: String): String {
    val bytes = Numeric.hexStringToByteArray(signatureHex)
    // A wrong length throws here, whereas personalSignedBy returns false for the same input.
    require(bytes.size == 65) { "La firma no cuadra." }
    val v = bytes[64]
    val signatureData = Sign.SignatureData(
        v, bytes.copyOfRange(0, 32), bytes.copyOfRange(32, 64))
    // `signedPrefixedMessageToKey` ya aplica el prefijo EIP-191; se recupera la llave pública.
    val publicKey = Sign.signedPrefixedMessageToKey(message.toByteArray(), signatureData)
    // Keys.getAddress returns 40 hex characters without a prefix, so 0x is added before
    // checksumming.
    return Keys.toChecksumAddress("0x" + Keys.getAddress(publicKey))
}

/**
 * Correcta si [signatureHex] es un `personal_sign` sobre el mensaje crudo
 * [message] producido por la llave de [expectedAddress].
 *
 * Una firma de largo distinto a 65 bytes o una recuperación fallida cuentan
 * como inválidas.
 */
fun personalSignedBy(message: ByteArray, signatureHex: String, expectedAddress: String): Boolean {
    val bytes = Numeric.hexStringToByteArray(signatureHex)
    // The message is taken as raw bytes with no text encoding step, unlike recoverPersonal.
    if (bytes.size != 65) return false
    val v = bytes[64]
    val signatureData = Sign.SignatureData(
        v, bytes.copyOfRange(0, 32), bytes.copyOfRange(32, 64))
    // Any exception during recovery, for example one caused by an unusable v byte, turns into
    // false.
    val publicKey = try {
        Sign.signedPrefixedMessageToKey(message, signatureData)
    } catch (_: Exception) {
        return false
    }
    // The comparison ignores case, so expectedAddress must carry the 0x prefix to match.
    return ("0x" + Keys.getAddress(publicKey)).equals(expectedAddress, ignoreCase = true)
}

/**
 * `personal_sign` sobre un mensaje en claro expresado como bytes
 * hex (`0x`-prefijado). Web3j envuelve el mensaje en el prefijo EIP-191 antes
 * del hash.
 */
fun personalSignHex(privateKey: String, hexMessage: String): String {
    val keyPair = ecKeyPair(privateKey)
    // The hex is decoded first, so the signature covers the decoded bytes and not the hex text.
    val signature = Sign.signPrefixedMessage(Numeric.hexStringToByteArray(hexMessage), keyPair)
    return signatureHex(signature)
}

/**
 * JWS ES256K (ES256 con secp256k1) sobre un `signingInput` JWS ya armado
 * (`base64url(header).base64url(payload)`). Devuelve el
 * `base64url` SIN relleno de la firma compacta `r||s`, canonicalizada low-S.
 */
fun signEs256k(privateKey: String, signingInput: String): String {
    // ES256K hashes with SHA-256, not keccak, and es256kSignedBy must compute the same digest.
    val digest = MessageDigest.getInstance("SHA-256").digest(signingInput.toByteArray())
    // `false`: el digest ya viene hasheado; el JWS solo quiere `r||s`.
    val signature = Sign.signMessage(digest, ecKeyPair(privateKey), false)
    // Low-S canonicalization replaces s with n − s when s exceeds n/2, so there is only one valid
    // encoding per signature.
    val canonical = ECDSASignature(
        BigInteger(1, signature.r),
        BigInteger(1, signature.s),
    ).toCanonicalised()
    // Each value is left-padded to 32 bytes, so the output is always 64 bytes even when r or s is
    // short.
    val out = ByteArray(64)
    Numeric.toBytesPadded(canonical.r, 32).copyInto(out, 0)
    Numeric.toBytesPadded(canonical.s, 32).copyInto(out, 32)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(out)
}

/**
 * Correcta si [signatureB64Url] (`base64url r||s`, 64 bytes) es un JWS
 * ES256K sobre [signingInput] producido por la llave de [expectedAddress].
 * Recupera la llave pública y compara su address sin distinguir mayúsculas.
 */
fun es256kSignedBy(signingInput: String, signatureB64Url: String, expectedAddress: String): Boolean {
    val sig = Base64.getUrlDecoder().decode(signatureB64Url)
    // Only a bare 64-byte r||s is accepted.
    if (sig.size != 64) return false
    val digest = MessageDigest.getInstance("SHA-256").digest(signingInput.toByteArray())
    val ecdsa = ECDSASignature(
        BigInteger(1, sig.copyOfRange(0, 32)),
        BigInteger(1, sig.copyOfRange(32, 64)),
    )
    val want = expectedAddress.lowercase(Locale.ROOT)
    // The compact form carries no recovery id, so both ids are tried, and a match on either one
    // accepts the signature.
    for (recId in 0..1) {
        // A recovery that yields null is skipped rather than failing.
        val publicKey = Sign.recoverFromSignature(recId, ecdsa, digest) ?: continue
        if (("0x" + Keys.getAddress(publicKey)).lowercase(Locale.ROOT) == want) return true
    }
    return false
}

/** keccak256 sobre el texto UTF-8, en hex `0x`. */
fun keccakUtf8(text: String): String = Numeric.toHexString(Hash.sha3(text.toByteArray()))

/** Un typeKey -> schemaId on-chain (keccak256 del key). */
fun schemaIdFromKey(key: String): String = keccakUtf8(key)

private fun signatureHex(sig: Sign.SignatureData): String {
    // Padding guarantees exactly 64 hex characters each for r and s.
    val r = Numeric.toHexStringNoPrefix(sig.r).padStart(64, '0')
    val s = Numeric.toHexStringNoPrefix(sig.s).padStart(64, '0')
    // Masking reads v as unsigned, so 27 becomes "1b" and a negative byte cannot produce a minus
    // sign.
    val v = (sig.v[0].toInt() and 0xff).toString(16).padStart(2, '0')
    return "0x$r$s$v"
}

private fun ecKeyPair(privateKey: String): ECKeyPair =
    ECKeyPair.create(Numeric.hexStringToByteArray(normalizeKey(privateKey)))

/**
 * Surrounding whitespace is trimmed, and 0x is added only when missing, so " abc" becomes "0xabc".
 */
fun normalizeKey(raw: String): String =
    raw.trim().let { if (it.startsWith("0x")) it else "0x$it" }

/**
 * Any run of whitespace collapses to a single space, so "  a \n b " becomes "a b".
 */
fun normalizeMnemonic(mnemonic: String): String =
    mnemonic.trim().split("\\s+".toRegex()).joinToString(" ")
