/*
 * Fails a pending signature wait by resuming the continuation with an IllegalStateException that
 * carries the message.
 */
package app.jalvenex.aura

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class SignatureErrorCallback(
    private val cont: CancellableContinuation<String>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        // The isActive check skips continuations that are already cancelled or resumed, so a
        // second resume never happens.
        if (cont.isActive) cont.resumeWithException(IllegalStateException(message))
    }
}
