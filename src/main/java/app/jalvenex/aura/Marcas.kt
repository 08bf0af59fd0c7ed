/*
 * Supplies the builders behind every icon in Marca: icono makes a 24 by 24 vector, and linea and
 * mancha each add one black path from a PathBuilder block. marco, cuadro and anillo add closed
 * shapes inside those blocks. Each linea or mancha call becomes a separate path, painted over the
 * ones added before it.
 */
package app.jalvenex.aura

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Viewport and size are both 24, so one path unit equals one dp at default size.
 */
internal fun icono(name: String, block: ImageVector.Builder.() -> Unit) =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(block).build()

// trazo negro de 1.6 con punta y unión redondas
internal fun ImageVector.Builder.linea(block: PathBuilder.() -> Unit) {
    addPath(
        pathData = PathBuilder().apply(block).nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.6f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )
}

// relleno negro sin trazo
internal fun ImageVector.Builder.mancha(block: PathBuilder.() -> Unit) {
    // No fill type is passed, so the default nonzero rule applies and overlapping subpaths stay
    // filled.
    addPath(
        pathData = PathBuilder().apply(block).nodes,
        fill = SolidColor(Color.Black),
    )
}

/** Cuadrado suelto: x, y de la esquina y el lado. */
internal fun PathBuilder.marco(x: Float, y: Float, s: Float) {
    moveTo(x, y); lineTo(x + s, y); lineTo(x + s, y + s); lineTo(x, y + s); close()
}
internal fun PathBuilder.cuadro(x: Float, y: Float, s: Float) {
    moveTo(x, y); lineTo(x + s, y); lineTo(x + s, y + s); lineTo(x, y + s); close()
}

/** Anillo (círculo) de punto central cx, cy y radio r. */
internal fun PathBuilder.anillo(cx: Float, cy: Float, r: Float) {
    // Draws two half-circle arcs, right point to left and back, because an arc whose end equals
    // its start draws nothing. For example, anillo(12, 12, 8) goes from 20, 12 to 4, 12 and back.
    moveTo(cx + r, cy)
    arcTo(r, r, 0f, isMoreThanHalf = false, isPositiveArc = true, cx - r, cy)
    arcTo(r, r, 0f, isMoreThanHalf = false, isPositiveArc = true, cx + r, cy)
    close()
}
