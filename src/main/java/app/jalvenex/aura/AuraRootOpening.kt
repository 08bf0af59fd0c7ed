/*
 * Keeps the opening state true for 1.4 seconds, then clears it.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun auraRootOpening(opening: MutableState<Boolean>) {
    delay(1400)
    opening.value = false
}
