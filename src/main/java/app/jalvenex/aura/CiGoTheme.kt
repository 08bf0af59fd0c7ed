/*
 * Chooses card colors for passes. passFinish picks a fixed PassFinish from substrings of the
 * schema name. finishFor builds one from hex ink and accent values and falls back to passFinish
 * when either hex is invalid.
 */
package app.jalvenex.aura

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Tinta de las cosas que no son pases. */
val cigoThingInk: List<Color> = listOf(Color(0xFF44403C), Color(0xFF1C1917))

fun cigoPassInk(schema: String): List<Color> = passInk(schema, "")

fun passFinish(schema: String): PassFinish =
    when {
        // Branches are tested in order and the first match wins. Elector and Member are
        // case-sensitive, while FIEL and FIREL are not, so a schema containing both Member and
        // fiel gets this finish.
        schema.contains("Elector") || schema.contains("FIEL", true) || schema.contains("FIREL", true) ->
            PassFinish(listOf(Color(0xFF16324F), Color(0xFF0B1C33)), Color(0xFFE4C56A), Color(0xFFF3E6C4), false)
        schema.contains("Member") ->
            PassFinish(listOf(Color(0xFF0F6E56), Color(0xFF064E3B)), Color(0xFFB6F3E4), Color(0xFF7DDEC8), false)
        schema.contains("Liveness", true) || schema.contains("Residence", true) || schema.contains("KeyPossession") ->
            PassFinish(listOf(Color(0xFF374151), Color(0xFF111827)), Color(0xFFE5E7EB), Color(0xFF9CA3AF), true)
        schema.contains("DayPass") ->
            PassFinish(listOf(Color(0xFF9A3412), Color(0xFF431407)), Color(0xFFF6D7A8), Color(0xFFE8C48A), false)
        else ->
            PassFinish(listOf(Color(0xFF243044), Color(0xFF121820)), Color(0xFFD6DEEA), Color(0xFF9FB0C4), true)
    }

/**
 * Acabado desde colores hex: la tinta se oscurece hasta una profundidad de
 * tarjeta y el acento oscuro se aclara para ser legible sobre ella. Sin color
 * válido cae a la familia del esquema.
 */
fun finishFor(schema: String, inkHex: String, accentHex: String): PassFinish {
    val ink = hexColor(inkHex) ?: return passFinish(schema)
    val accent = hexColor(accentHex) ?: return passFinish(schema)
    // Si la tinta es clara, se oscurece; si ya es profunda, se respeta sin aclararse.
    var deep = ink
    var i = 0
    // Each pass keeps 78% of every channel, for at most eight passes. Pure white stops after three
    // passes, at about 0.47 per channel with a luminance near 0.19.
    while (deep.luminance() > 0.28f && i < 8) {
        deep = mix(deep, Color.Black, 0.22f)
        i++
    }
    // Un acento oscuro se aclara hacia el blanco.
    val lifted = if (accent.luminance() < 0.35f) mix(accent, Color.White, 0.45f) else accent
    // The second ink stop is the deep color moved a further 35% toward black.
    return PassFinish(listOf(deep, mix(deep, Color.Black, 0.35f)), lifted, mix(lifted, Color.White, 0.35f), false)
}

private fun hexColor(raw: String): Color? {
    val h = raw.trim().removePrefix("#")
    // Only six hex digits are accepted. Three-digit or alpha forms return null and trigger the
    // schema fallback.
    if (h.length != 6) return null
    // OR-ing with 0xFF000000 forces full alpha, e.g. 336699 becomes 0xFF336699.
    return h.toLongOrNull(16)?.let { Color(it or 0xFF000000L) }
}

private fun mix(base: Color, other: Color, amount: Float): Color {
    // Clamps amount to 0..1, then interpolates each RGB channel linearly, and the result is fully
    // opaque.
    val k = amount.coerceIn(0f, 1f)
    return Color(base.red + (other.red - base.red) * k, base.green + (other.green - base.green) * k, base.blue + (other.blue - base.blue) * k)
}

/** La sal todavía no varía la tinta. */
fun passInk(schema: String, salt: String): List<Color> = passFinish(schema).ink
