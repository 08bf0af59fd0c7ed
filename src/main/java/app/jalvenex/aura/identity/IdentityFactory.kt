/*
 * Builds AuraIdentity values from fresh entropy, a mnemonic or a raw private key, and formats an
 * X25519 public key as a JWK. createIdentity draws random entropy, turns it into a mnemonic and
 * passes it to importMnemonic, which derives three secp256k1 keys and the substrate keys from the
 * same normalized phrase. importPrivateKey returns only the address, DID and account id, with no
 * mnemonic or extra keys.
 */
package app.jalvenex.aura.identity

import app.jalvenex.aura.vault.PublicIdentity
import app.jalvenex.aura.vault.VaultSecrets

import java.security.SecureRandom
import java.util.Base64

import org.web3j.crypto.MnemonicUtils

/** Generate a fresh 12/24-word identity. */
fun createIdentity(network: String, words: Int = 12): AuraIdentity {
    // Only 24 gives 32 bytes; every other count, including unsupported ones such as 15, gives 16
    // bytes and thus a 12-word phrase.
    val entropy = ByteArray(if (words == 24) 32 else 16).also { SecureRandom().nextBytes(it) }
    val mnemonic = MnemonicUtils.generateMnemonic(entropy)
    return importMnemonic(mnemonic, network)
}

fun importMnemonic(mnemonic: String, network: String): AuraIdentity {
    val phrase = normalizeMnemonic(mnemonic)
    // The index 0 key supplies the address behind the DID and account id, and the private key
    // stored in VaultSecrets.
    val controller = deriveSecp(phrase, 0)
    val authentication = deriveSecp(phrase, 1)
    val assertion = deriveSecp(phrase, 2)
    val sub = substrateIdentity(phrase)
    return AuraIdentity(
        `public` = PublicIdentity(
            address = controller.address,
            did = formatDid(network, controller.address),
            sr25519Address = sub.sr25519Address,
            ed25519Address = sub.ed25519Address,
            sr25519PublicKey = sub.sr25519PublicKey,
            ed25519PublicKey = sub.ed25519PublicKey,
            evmMappedAccountId32 = ethAddressToAccountId32(controller.address),
            hasMnemonic = true,
        ),
        secrets = VaultSecrets(privateKey = controller.privateKey, mnemonic = phrase),
        authentication = authentication,
        assertion = assertion,
        keyAgreementX25519 = sub.keyAgreementX25519,
    )
}

fun importPrivateKey(privateKey: String, network: String): AuraIdentity {
    val pk = normalizeKey(privateKey)
    val address = addressFromPrivateKey(pk)
    return AuraIdentity(
        `public` = PublicIdentity(
            address = address,
            did = formatDid(network, address),
            evmMappedAccountId32 = ethAddressToAccountId32(address),
            hasMnemonic = false,
        ),
        secrets = VaultSecrets(privateKey = pk, mnemonic = null),
    )
}

/** Build an X25519 JWK from a hex-encoded public key. */
fun x25519Jwk(x25519Hex: String): String {
    val raw = x25519Hex.removePrefix("0x")
    // Each hex pair becomes one byte, so "0x0aff" yields 0x0a and 0xff; an odd trailing character
    // is dropped by the integer division.
    val bytes = ByteArray(raw.length / 2) { raw.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    val x = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    return """{"kty":"OKP","crv":"X25519","x":"$x"}"""
}
