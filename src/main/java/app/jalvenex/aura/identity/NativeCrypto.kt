/*
 * Wraps a native library, reached through JNA as AuraNative.INSTANCE, for Substrate identities,
 * signing, verification, Poseidon hashing and Honk proving. Every native function returns a
 * pointer to a JSON string, which call parses and then frees. Replies carry an "ok" flag:
 * identity, signing and hashing throw IllegalStateException with the "error" text when it is
 * false, verification folds failure into false, and Honk returns the raw object unchecked. The JNA
 * properties and search path set by prepareNativeLibs affect only library loads that happen after
 * it runs.
 */
package app.jalvenex.aura.identity

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

import org.json.JSONArray
import org.json.JSONObject

/**
 * Prepara las .so de aura-crypto para que JNA las encuentre en [nativeDir].
 * Los fallos de carga anticipada se ignoran; JNA sigue buscando por la ruta registrada.
 */
fun prepareNativeLibs(nativeDir: String) {
    System.setProperty("jna.nosys", "false")
    // This tells JNA which directory holds its own dispatch library.
    System.setProperty("jna.boot.library.path", nativeDir)
    // Precarga el dispatcher de JNA
    try {
        // A failed preload is swallowed, and loading then relies on the JNA properties and the
        // search path.
        System.loadLibrary("jnidispatch")
    } catch (_: UnsatisfiedLinkError) {
    }
    // Precarga nuestra lib
    try {
        System.loadLibrary("aura_crypto")
    } catch (_: UnsatisfiedLinkError) {
    }
    // Registers nativeDir as a lookup directory for the library name "aura_crypto".
    NativeLibrary.addSearchPath("aura_crypto", nativeDir)
}

/** Mnemónico (+ contraseña) -> identidad Substrate sr25519/ed25519. */
fun substrateIdentity(mnemonic: String, password: String = ""): SubstrateIdentity {
    // The password defaults to empty and is passed through unchanged.
    val json = call { AuraNative.INSTANCE.aura_identity_json(mnemonic, password) }
    // When "ok" is false or absent, this throws IllegalStateException carrying the native "error"
    // text.
    check(json.optBoolean("ok")) { json.optString("error") }
    return SubstrateIdentity(
        sr25519Address = json.getString("sr25519Address"),
        ed25519Address = json.getString("ed25519Address"),
        sr25519PublicKey = json.getString("sr25519PublicKey"),
        ed25519PublicKey = json.getString("ed25519PublicKey"),
        keyAgreementEd25519 = json.getString("keyAgreementEd25519"),
        keyAgreementX25519 = json.getString("keyAgreementX25519"),
    )
}

/** Firma [message] con la llave del esquema [scheme] derivada de [mnemonic]. */
fun signSubstrate(
    scheme: String,
    mnemonic: String,
    message: String,
    password: String = "",
): String {
    // The native argument order is scheme, mnemonic, password, message, which differs from the
    // Kotlin parameter order.
    val json = call { AuraNative.INSTANCE.aura_sign_json(scheme, mnemonic, password, message) }
    check(json.optBoolean("ok")) { json.optString("error") }
    return json.getString("signature")
}

/** Verifica una firma Substrate; un error de la lib nativa cuenta como inválida. */
fun verifySubstrate(
    scheme: String,
    addressOrPublicKey: String,
    message: String,
    signature: String,
): Boolean {
    val json = call {
        AuraNative.INSTANCE.aura_verify_json(scheme, addressOrPublicKey, message, signature)
    }
    // Both flags must be true, and a missing key reads as false.
    return json.optBoolean("ok") && json.optBoolean("valid")
}

/** Hash Poseidon de ancho [width] sobre [inputs], vía la lib nativa. */
fun poseidon(width: Int, inputs: List<String>): String {
    // The inputs are sent as a JSON array of strings, for example ["1","2"].
    val json = call { AuraNative.INSTANCE.aura_poseidon_json(width, JSONArray(inputs).toString()) }
    check(json.optBoolean("ok")) { json.optString("error") }
    return json.getString("output")
}

/**
 * Prueba Honk en la lib nativa. Devuelve el JSON tal cual.
 */
fun honkProveNative(circuitJson: String, witnessJson: String): JSONObject =
    call { AuraNative.INSTANCE.aura_honk_prove(circuitJson, witnessJson) }

/**
 * Lee el JSON del `Pointer` y lo libera con `aura_string_free`;
 * sin liberarlo se fuga memoria nativa.
 */
private fun call(block: () -> Pointer): JSONObject {
    val ptr = block()
    return try {
        // Reads the NUL-terminated string starting at offset 0.
        JSONObject(ptr.getString(0L))
    } finally {
        // Runs in finally, so the native string is freed even when JSON parsing throws.
        AuraNative.INSTANCE.aura_string_free(ptr)
    }
}
