/*
 * Holds the app's dark palette as Compose colors and maps it into a single Material 3 dark
 * ColorScheme.
 */
package app.jalvenex.aura

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * CI*GO — Design System.
 */
object CiGo {
    // ── Superficies ──
    val canvas = Color(0xFF0E1320) // lienzo base (Material surface)
    val canvasSlate = Color(0xFF080C14)
    val surfaceLow = Color(0xFF161B29)
    /**
     * Also fills the scheme's surfaceContainer.
     */
    val surface = Color(0xFF1A1F2D) // contenedor
    val surfaceHigh = Color(0xFF252A38)
    /**
     * Also used for the scheme's surfaceVariant and surfaceContainerHighest.
     */
    val surfaceHighest = Color(0xFF303443)

    // ── Ancla de texto ──
    val onSurface = Color(0xFFDEE2F5) // tinta principal
    val onSurfaceVariant = Color(0xFFBCC9CD)
    /**
     * Feeds the scheme's outlineVariant, while the scheme's outline is a separate literal.
     */
    val outline = Color(0xFF3D494C) // outline-variant

    // ── Acento de acción ──
    val action = Color(0xFF1A5B92)
    /**
     * Also used as the scheme's onPrimary and onPrimaryContainer.
     */
    val onAction = Color(0xFFF6F4EF)

    // ── Azul / púrpura ──
    val primary = Color(0xFF3DA1BC)
    val onPrimary = Color(0xFF042A33)
    val civic = Color(0xFF312E81)
    val civicDeep = Color(0xFF1E1B4B)

    // ── Terciario / Advertencia ──
    val tertiary = Color(0xFFC0C1FF)
    /**
     * Fills the scheme's errorContainer.
     */
    val warning = Color(0xFF93000A)

    /**
     * The roles do not follow the names. The scheme's primary is action, while CiGo.primary only
     * becomes surfaceTint. canvas fills background, surface and surfaceDim alike. Changing one
     * palette value therefore changes every role that references it.
     */
    val scheme: ColorScheme = darkColorScheme(
        primary = action,
        onPrimary = onAction,
        primaryContainer = Color(0xFF10283F),
        onPrimaryContainer = onAction,
        inversePrimary = Color(0xFF00687A),
        secondary = Color(0xFF4AD8F0),
        onSecondary = Color(0xFF00363E),
        secondaryContainer = Color(0xFF00424C),
        onSecondaryContainer = Color(0xFFA2EEFF),
        tertiary = tertiary,
        onTertiary = Color(0xFF292B5E),
        tertiaryContainer = Color(0xFF404176),
        onTertiaryContainer = Color(0xFFE1E0FF),
        background = canvas,
        onBackground = onSurface,
        surface = canvas,
        onSurface = onSurface,
        surfaceVariant = surfaceHighest,
        onSurfaceVariant = onSurfaceVariant,
        surfaceTint = primary,
        inverseSurface = onSurface,
        inverseOnSurface = Color(0xFF2B303E),
        error = Color(0xFFFFB4AB),
        onError = Color(0xFF690005),
        errorContainer = warning,
        onErrorContainer = Color(0xFFFFDAD6),
        outline = Color(0xFF869397),
        outlineVariant = outline,
        surfaceBright = Color(0xFF343947),
        surfaceDim = canvas,
        surfaceContainer = surface,
        surfaceContainerHigh = surfaceHigh,
        surfaceContainerHighest = surfaceHighest,
        surfaceContainerLow = surfaceLow,
        surfaceContainerLowest = Color(0xFF090E1B),
    )
}
