/*
 * Moves each card's offset toward its new top, with one entry per index of tops. Existing offsets
 * animate concurrently in the caller's scope, and the function returns once the animations are
 * launched, not when they finish.
 */
package app.jalvenex.aura

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Asienta las tarjetas en sus nuevas posiciones con una curva suave. */
suspend fun CoroutineScope.animateCredentialShifts(
    tops: IntArray,
    shifts: SnapshotStateList<Animatable<Float, AnimationVector1D>>
) {
    tops.forEachIndexed { i, target ->
        if (i >= shifts.size) {
            shifts.add(Animatable(target.toFloat()))
        } else {
            launch {
                shifts[i].animateTo(
                    target.toFloat(),
                    tween(340, easing = FastOutSlowInEasing)
                )
            }
        }
    }
    while (shifts.size > tops.size) shifts.removeAt(shifts.lastIndex)
}
