/*
 * Binds through JNA to the native aura_crypto library. Results come back as raw Pointers rather
 * than Strings, so reading and releasing them is left to the caller; aura_string_free takes such a
 * pointer.
 */
package app.jalvenex.aura.identity

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

interface AuraNative : Library {
    fun aura_identity_json(mnemonic: String, password: String): Pointer
    fun aura_sign_json(
        scheme: String,
        mnemonic: String,
        password: String,
        message: String,
    ): Pointer

    fun aura_verify_json(
        scheme: String,
        addressOrPublicKey: String,
        message: String,
        signature: String,
    ): Pointer

    fun aura_poseidon_json(width: Int, inputsJson: String): Pointer
    fun aura_honk_prove(circuitJson: String, witnessJson: String): Pointer
    fun aura_string_free(ptr: Pointer)

    companion object {
        // By lazy delays loading until first access and runs it at most once; if the load throws,
        // the next access tries again.
        val INSTANCE: AuraNative by lazy {
            Native.load("aura_crypto", AuraNative::class.java)
        }
    }
}
