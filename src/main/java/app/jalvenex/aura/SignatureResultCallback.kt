/*
 * Completes a pending signature wait with the received signature string.
 */
package app.jalvenex.aura

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class SignatureResultCallback(
    private val cont: CancellableContinuation<String>,
) : (String) -> Unit {
    override fun invoke(sig: String) {
        // Does nothing if the continuation was already cancelled or resumed.
        if (cont.isActive) cont.resume(sig)
    }
}
