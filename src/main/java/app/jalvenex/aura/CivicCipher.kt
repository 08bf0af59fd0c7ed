/*
 * Encrypts a ballot choice on a new background thread and posts the Result back to the main thread
 * through a Handler. Any exception becomes a Result.failure.
 */
package app.jalvenex.aura

import android.os.Handler
import android.os.Looper
import app.jalvenex.aura.protocol.CivicBallot
import kotlin.concurrent.thread

/** Trabajo del cifrado: corre en un hilo de fondo propio. */
object CivicCipher {
    /** Cifra el voto contra la clave del pase; [done] vuelve al hilo principal. */
    fun encrypt(choice: String, publicKey: String, options: List<String> = emptyList(), done: (Result<String>) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread(name = "civic-cipher") {
            val result = runCatching {
                ensureBouncyCastle() // asegura BouncyCastle antes de cifrar
                // Two or more options select the list overload, and fewer options use the
                // two-argument call.
                if (options.size >= 2) CivicBallot.encrypt(choice, publicKey, options) else CivicBallot.encrypt(choice, publicKey)
            }
            main.post { done(result) }
        }
    }
}
