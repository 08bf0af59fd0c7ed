/*
 * Shared Compose pieces for an entry flow: a painted backdrop, an animated ring of face images, a
 * timed opening splash, title and button styles, an input-filtering text field and a numeric PIN
 * pad. All of them draw from the four colors defined below. IosPin keeps no state of its own: the
 * caller owns code, error and loading, and learns of every key press through onCode and onSubmit.
 * The splash runs one timed coroutine that flips its state flags in a fixed order, and each flag
 * starts its own animation.
 */
package app.jalvenex.aura

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

private val Night = CiGo.canvas
internal val Deep = CiGo.action
internal val Bright = CiGo.primary
/**
 * Fixed card background used by WordCard; the other three colors come from CiGo.
 */
private val Paper = Color(0xFFDEE2F5)
/**
 * Eight faces placed 45 degrees apart by HeroConstellation; a different count would leave the ring
 * unevenly spaced, because the step there is fixed at 45.
 */
internal val faces = listOf(R.drawable.cara1, R.drawable.cara2, R.drawable.cara3, R.drawable.cara4, R.drawable.cara5, R.drawable.cara6, R.drawable.cara7, R.drawable.cara8)
/**
 * Digit and letter pairs for keys 1 to 9; IosPin splits them into rows of three, so the order here
 * is the on-screen order. Key 0 is added separately.
 */
private val padKeys = listOf("1" to "", "2" to "ABC", "3" to "DEF", "4" to "GHI", "5" to "JKL", "6" to "MNO", "7" to "PQRS", "8" to "TUV", "9" to "WXYZ")
@Composable fun GateBackdrop(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // Fills the whole area with Night, then draws two translucent circles sized from the
        // shorter side, one near the top right and one near the bottom left, so they scale with
        // any aspect ratio.
        Canvas(Modifier.fillMaxSize()) { drawRect(Night); drawCircle(Deep.copy(alpha = .55f), size.minDimension * .85f, Offset(size.width * .78f, size.height * .16f)); drawCircle(Bright.copy(alpha = .28f), size.minDimension * .55f, Offset(size.width * .16f, size.height * .88f)) }
        // Content sits above the painted layer and is kept clear of the navigation bar plus fixed
        // side and vertical padding.
        Box(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 18.dp)) { content() }
    }
}
@Composable fun HeroConstellation(modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val transition = rememberInfiniteTransition(label = "hero")
        // One full turn every 58 seconds at constant speed, so the ring never pauses or eases at
        // the wrap point.
        val angle by transition.animateFloat(0f, 360f, infiniteRepeatable(tween(58_000, easing = LinearEasing)), label = "ring")
        // Rises from 0 to 1 over 7 seconds and then falls back; it drives both the halo alpha and
        // the face scaling.
        val shine by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(7_000), RepeatMode.Reverse), label = "glow")
        // Face size follows width but is clamped: a 360dp width gives about 140dp, and a 500dp
        // width would give 195dp, which is capped at 176dp.
        val imageSize = (maxWidth * .39f).coerceIn(122.dp, 176.dp)
        // The canvas is never shorter than 320dp, even when the given height minus 18dp is
        // smaller.
        Canvas(Modifier.size(maxWidth, (maxHeight - 18.dp).coerceAtLeast(320.dp))) {
            // The halo alpha breathes between .13 and .20 as shine moves from 0 to 1.
            drawCircle(Bright.copy(alpha = .13f + shine * .07f), size.minDimension * .42f, center)
            drawCircle(Color.White.copy(alpha = .14f), size.minDimension * .34f, center, style = Stroke(1.4.dp.toPx()))
        }
        // Each face gets angle + 45 - index*45 degrees, converted to radians, on a 42dp radius. At
        // angle 0, index 0 sits at 45 degrees, offset about (29.7dp, 29.7dp); index 1 sits at 0
        // degrees, offset (42dp, 0).
        faces.forEachIndexed { index, face ->
            val a = (angle + 45f - index * 45f) * Math.PI / 180f
            // Scale runs from .78 to 1.0 with shine, and scaleY copies scaleX so faces stay round.
            // The white background plus 3dp padding shows as a ring around each clipped image.
            Box(Modifier.size(imageSize).offset((42 * cos(a)).dp, (42 * sin(a)).dp).graphicsLayer { scaleX = .78f + shine * .22f; scaleY = scaleX; shadowElevation = 16f }.clip(CircleShape).background(Color.White).padding(3.dp), contentAlignment = Alignment.Center) {
                Image(painterResource(face), null, Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
            }
        }
        // Drawn last, so this larger center image (1.18 times imageSize) stays on top of the
        // orbiting faces.
        Image(painterResource(R.drawable.cara_prada_real), null, Modifier.size(imageSize * 1.18f).clip(CircleShape).border(2.dp, Color.White, CircleShape), contentScale = ContentScale.Crop)
    }
}
/**
 * Sequence: the ring springs from .86 to 1 at once; after 520ms the logo fades in over 650ms while
 * unrotating from -45 degrees and growing from .7 to 1; then the tagline types one character every
 * 55ms (15 characters, about 825ms). Only then does pulse show the cursor, which blinks between
 * alpha .4 and 1 every 900ms. The typed literal and the one used for length must stay identical,
 * or take(type) cuts the text short or stops early.
 */
@Composable fun Opening() { GateBackdrop { var ringOn by remember { mutableStateOf(false) }; var logoOn by remember { mutableStateOf(false) }; var type by remember { mutableStateOf(0) }; var pulse by remember { mutableStateOf(false) }; LaunchedEffect(Unit) { ringOn = true; delay(520); logoOn = true; val s = "CiGo\u2122 ecosystem"; for (i in 1..s.length) { type = i; delay(55) }; pulse = true }; val ring by animateFloatAsState(if (ringOn) 1f else .86f, spring(Spring.DampingRatioMediumBouncy), label = "ring"); val logo by animateFloatAsState(if (logoOn) 1f else 0f, tween(650), label = "logo"); val p by rememberInfiniteTransition(label = "open").animateFloat(.4f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "p"); Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { Box(Modifier.size(210.dp).graphicsLayer { scaleX = ring; scaleY = ring }.background(Brush.radialGradient(listOf(Bright.copy(alpha = .36f), Deep, Night), radius = 260f)).border(1.dp, Color.White.copy(alpha = .24f), CircleShape), contentAlignment = Alignment.Center) { Box(Modifier.size(114.dp).graphicsLayer { alpha = logo; rotationZ = (1f - logo) * -45f; scaleX = .7f + .3f * logo; scaleY = .7f + .3f * logo }.clip(RoundedCornerShape(34.dp)).background(Color.White), contentAlignment = Alignment.Center) { Text("C", color = Deep, fontSize = 66.sp, fontWeight = FontWeight.Black) } }; Spacer(Modifier.height(42.dp)); Text("Tu ecosistema de negocios", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center); Spacer(Modifier.height(16.dp)); Row { Text("CiGo\u2122 ecosystem".take(type), color = Color.White.copy(alpha = .92f), fontSize = 15.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.5.sp); Text(" \u25AE", color = if (pulse) CiGo.primary.copy(alpha = p) else Color.Transparent, fontSize = 15.sp) } } } }
/**
 * The eyebrow is always shown in upper case; a blank subtitle is dropped entirely rather than
 * leaving an empty gap.
 */
@Composable fun GateTitle(eyebrow: String, title: String, subtitle: String) { Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(eyebrow.uppercase(), color = Bright.copy(alpha = .9f), fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp, textAlign = TextAlign.Center); Text(title, Modifier.padding(top = 12.dp), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Serif, textAlign = TextAlign.Center, lineHeight = 38.sp); if (subtitle.isNotBlank()) Text(subtitle, Modifier.padding(top = 12.dp), color = Color.White.copy(alpha = .75f), fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 22.sp) } }
/**
 * enabled only gates the click; the gradient is drawn the same either way.
 */
@Composable fun GateButton(text: String, onClick: () -> Unit, enabled: Boolean = true) { Box(Modifier.fillMaxWidth().height(48.dp).background(Brush.horizontalGradient(listOf(Deep, Bright)), RoundedCornerShape(8.dp)).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) { Text(text, color = Color.White, fontWeight = FontWeight.SemiBold) } }
@Composable fun GateGhost(text: String, onClick: () -> Unit) { Box(Modifier.fillMaxWidth().height(48.dp).border(1.dp, Color.White.copy(alpha = .28f), RoundedCornerShape(8.dp)).clickable(onClick = onClick), contentAlignment = Alignment.Center) { Text(text, color = Color.White, fontWeight = FontWeight.Medium) } }
/**
 * Keyboard choice gives numeric priority over secret. Edits pass through a remembered filter: when
 * disabled they are dropped, and in numeric mode only digits are kept and cut to 8, so pasting
 * "12a3456789" sends "12345678". The filter is rebuilt only when onValue, enabled or numeric
 * changes.
 */
@Composable fun NightField(value: String, onValue: (String) -> Unit, label: String, secret: Boolean = true, numeric: Boolean = false, minLines: Int = 1, enabled: Boolean = true) { val transform = if (secret) PasswordVisualTransformation() else VisualTransformation.None; val keyboard = if (numeric) KeyboardOptions(keyboardType = KeyboardType.NumberPassword) else if (secret) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions(keyboardType = KeyboardType.Text); val sanitizedChange = remember(onValue, enabled, numeric) { { next: String -> if (enabled) onValue(if (numeric) next.filter { it.isDigit() }.take(8) else next) } }; OutlinedTextField(value, sanitizedChange, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = Color.White, focusedBorderColor = Bright, unfocusedBorderColor = Color.White.copy(alpha = .35f), focusedLabelColor = Bright, unfocusedLabelColor = Color.White.copy(alpha = .7f)), visualTransformation = transform, keyboardOptions = keyboard, minLines = minLines) }

/**
 * Stateless PIN pad: each key builds code + digit and reports it via onCode, and the caller must
 * pass the new value back in as code. With autoSubmit, reaching exactly maxLength also calls
 * onSubmit; otherwise an arrow key submits any length from 4 to 8.
 */
@Composable fun IosPin(
    title: String,
    hint: String,
    code: String,
    dots: Int,
    maxLength: Int,
    error: String,
    loading: Boolean,
    onCode: (String) -> Unit,
    onSubmit: (String) -> Unit,
    autoSubmit: Boolean,
    cancelLabel: String = "",
    onCancel: (() -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
) {
    // While loading, digit keys stop taking clicks; the submit and backspace handlers check
    // loading themselves.
    val keysEnabled = !loading
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        if (icon != null) icon() else Text("🔒", fontSize = 22.sp)
        Text(title, Modifier.padding(top = 14.dp), color = Color.White, fontSize = 20.sp, textAlign = TextAlign.Center)
        if (hint.isNotBlank()) Text(hint, Modifier.padding(top = 6.dp), color = Color.White.copy(alpha = .65f), fontSize = 14.sp, textAlign = TextAlign.Center)

        Row(Modifier.padding(top = 22.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The dot count comes from dots, not maxLength, so the two can differ; a dot is filled
            // while its index is below the code length.
            repeat(dots) { index ->
                val filled = index < code.length
                Box(Modifier.size(12.dp).background(
                    when {
                        // Any non-blank error turns every dot red, filled or not, so the error
                        // color wins over progress.
                        error.isNotBlank() -> Color(0xFFFF8A80)
                        filled -> Color.White
                        else -> Color.White.copy(alpha = .28f)
                    },
                    CircleShape,
                ))
            }
        }
        // Fixed 24dp height keeps the keypad from shifting when the loading or error text appears
        // or clears.
        Text(
            if (loading) "Abriendo CiGo…" else error.ifBlank { "" },
            Modifier.height(24.dp),
            color = if (loading) Color.White else Color(0xFFFFB4B4),
            fontSize = if (loading) 16.sp else 14.sp,
            fontWeight = if (loading) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )

        Column(Modifier.padding(top = 12.dp).alpha(if (loading) .35f else 1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            padKeys.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    row.forEach { (n, l) ->
                        val append = remember(code, maxLength, n, onCode, autoSubmit, onSubmit) { {
                            if (code.length < maxLength) {
                                val next = code + n
                                onCode(next)
                                if (autoSubmit && next.length == maxLength) onSubmit(next)
                            }
                        } }
                        PinKey(n, l, keysEnabled, append)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                    // The submit range 4..8 is fixed and independent of maxLength. When it does
                    // not apply, the slot shows cancel only if both a label and a handler are
                    // given; otherwise it stays an empty 72dp box so 0 stays centered.
                    if (!autoSubmit && code.length in 4..8) {
                        TextButton(
                            onClick = { if (!loading) onSubmit(code) },
                            colors = ButtonDefaults.textButtonColors(contentColor = CiGo.primary),
                        ) { Text("→", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Light) }
                    } else if (cancelLabel.isNotBlank() && onCancel != null) {
                        TextButton(onClick = onCancel, enabled = !loading, colors = ButtonDefaults.textButtonColors(contentColor = CiGo.primary)) {
                            Text(cancelLabel, color = Color.White)
                        }
                    }
                }
                // Same append rule as the digit keys, built separately because 0 sits outside
                // padKeys.
                val zero = remember(code, maxLength, onCode, autoSubmit, onSubmit) { {
                    if (code.length < maxLength) {
                        val next = code + "0"
                        onCode(next)
                        if (autoSubmit && next.length == maxLength) onSubmit(next)
                    }
                } }
                PinKey("0", "", keysEnabled, zero)
                Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                    // Backspace appears only when there is something to delete and removes one
                    // character; presses while loading are ignored.
                    if (code.isNotEmpty()) TextButton(
                        onClick = remember(code, loading, onCode) { { if (!loading) onCode(code.dropLast(1)) } },
                        colors = ButtonDefaults.textButtonColors(contentColor = CiGo.primary),
                    ) { Text("⌫", color = Color.White, fontSize = 30.sp) }
                }
            }
        }
    }
}

/**
 * Round 72dp key with the digit and, when present, its letters below; keys with blank letters,
 * such as 1 and 0, show the digit alone.
 */
@Composable private fun PinKey(n: String, l: String, enabled: Boolean, onClick: () -> Unit) { Box(Modifier.size(72.dp).background(Color.White.copy(alpha = .16f), CircleShape).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text(n, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Light); if (l.isNotBlank()) Text(l, color = Color.White.copy(alpha = .8f), fontSize = 10.sp, letterSpacing = 1.sp) } } }
/**
 * Shows the given text centered in monospace on the Paper card, with fixed line height so wrapped
 * lines stay evenly spaced.
 */
@Composable fun WordCard(words: String) { Box(Modifier.fillMaxWidth().background(Paper, RoundedCornerShape(16.dp)).padding(16.dp), contentAlignment = Alignment.TopStart) { Text(words, Modifier.fillMaxWidth(), color = Color(0xFF141C26), fontSize = 16.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center, lineHeight = 24.sp) } }
