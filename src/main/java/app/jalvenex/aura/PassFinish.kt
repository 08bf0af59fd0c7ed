/*
 * Groups the colors and mesh flag that style a pass.
 */
package app.jalvenex.aura

import androidx.compose.ui.graphics.Color

data class PassFinish(
    val ink: List<Color>,
    val foil: Color,
    val wash: Color,
    val mesh: Boolean,
)
