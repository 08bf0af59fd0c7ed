/*
 * Holds ready-made composable lambdas for a launch screen, kept as vals in one object so every
 * caller passes the same instances. gateBackground runs inside a BoxWithConstraints and stacks
 * three layers in call order, each drawn over the last: a glow with a dashed circle, a ring of
 * face images, then the central mark. gateContent is a centered column with a hero graphic, title,
 * subtitle and progress bar. The two labels take a RowScope receiver, so they fit any slot typed
 * as a RowScope lambda, such as a Material Button's content.
 */
package app.jalvenex.aura

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal object GateLambdas {

    /**
     * Sizes come from the smaller side, so the ring always fits. On 360 by 800 dp, side is 360,
     * giving ring radius 122.4, dots 75.6 and logo 72 dp.
     */
    val gateBackground: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Adaptación a la pantalla: todo se escala por el lado menor y
        // reparte en fracciones de `maxWidth`/`maxHeight` del contenedor.
        val side = if (maxWidth < maxHeight) maxWidth else maxHeight
        val ringRadius = side * 0.34f
        val ringDot = side * 0.21f
        val logoSize = side * 0.20f

        // Capa 1: halo radial que sostiene la marca.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The glow and its fill sit slightly above the vertical middle. The dashed circle below
            // uses the canvas's default center instead.
            val center = Offset(size.width / 2f, size.height * 0.45f)
            // The gradient radius equals the circle radius, so the fill fades to transparent
            // exactly at its edge and shows no hard rim.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Bright.copy(alpha = 0.35f),
                        Deep.copy(alpha = 0.08f),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = size.minDimension * 0.48f,
                ),
                radius = size.minDimension * 0.48f,
                center = center,
            )
            // Drawn only as an outline, with 6 px dashes and 12 px gaps.
            drawCircle(
                color = Bright.copy(alpha = 0.55f),
                radius = size.minDimension * 0.34f,
                style = Stroke(
                    width = 1.5f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 12f)),
                    cap = StrokeCap.Round,
                ),
            )
        }

        // Capa 2: el anillo de caras.
        faces.forEachIndexed { index, faceRes ->
            val angle = -PI / 2 + 2.0 * PI * index / faces.size
            // Each dot is centered, then pushed out along its angle. Index 0 gets -π/2, which puts
            // it straight above the center because y grows downward, and later indices step
            // clockwise by 2π / faces.size. An empty faces list draws no dots and never divides.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(
                        x = (cos(angle) * ringRadius.value).dp,
                        y = (sin(angle) * ringRadius.value).dp,
                    )
                    .size(ringDot)
                    .clip(CircleShape)
                    .border(1.5.dp, Bright.copy(alpha = 0.75f), CircleShape),
            ) {
                // Crop fills the circular clip whatever the image's aspect ratio.
                Image(
                    painter = painterResource(faceRes),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        // Capa 3: la marca como centro.
        Image(
            painter = painterResource(R.drawable.jalvenex_mark),
            contentDescription = "Jalvenex",
            modifier = Modifier
                .size(logoSize)
                .clip(RoundedCornerShape(logoSize * 0.27f)),
        )
    }

    /**
     * Arrangement.Center keeps the whole stack centered vertically, whatever the screen height.
     */
    val gateContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fixed at 200 dp, unlike the background, which scales with the screen.
            HeroConstellation(modifier = Modifier.size(200.dp))
            // The serif face sets the title apart from the default-font subtitle below it.
            Text(
                "CiGo",
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Serif,
                modifier = Modifier.padding(top = 8.dp),
            )
            // Slightly translucent, so the subtitle reads as less prominent than the white title.
            Text(
                "Ciudadanía y Gobierno",
                color = Bright.copy(alpha = 0.9f),
                fontSize = 16.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            // With no progress value it runs indeterminate, spanning 46% of the column width.
            LinearProgressIndicator(
                modifier = Modifier
                    .padding(top = 28.dp)
                    .fillMaxWidth(0.46f),
                color = Bright,
                trackColor = Color.White.copy(alpha = 0.16f),
            )
        }
    }

    /**
     * Plain white text.
     */
    val listoLabel: @Composable RowScope.() -> Unit = {
        Text("Listo", color = Color.White)
    }

    /**
     * A larger glyph, so the symbol matches the visual weight of text labels.
     */
    val backspaceLabel: @Composable RowScope.() -> Unit = {
        Text("⌫", color = Color.White, fontSize = 22.sp)
    }
}
