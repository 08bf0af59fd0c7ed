/*
 * Defines a fixed set of 24-unit icons as ImageVector properties, each built once when the object
 * is first used. Every property passes a block to icono that adds one or more paths: linea for
 * round-capped outlines, mancha for solid fills, or a direct addPath when another fill rule is
 * needed. Paths are painted in the order they are added. Shape helpers such as marco, cuadro and
 * anillo add subpaths to whichever path builder is current.
 */
package app.jalvenex.aura

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * Nuestro alfabeto de trazos. Líneas de 1.6 sobre 24, con punta redonda.
 */
object Marca {

    /**
     * A tray outline with lower corners of radius 2.5 spans y 14 to 20.5, and a separate arrow
     * falls into it from y 3.5. Each arm of the arrowhead spans 3.6 units and they meet at 12,
     * 11.4.
     */
    val recibir: ImageVector = icono("Recibir") {
        // bandeja abierta, hacia donde cae lo que llega
        linea {
            moveTo(5f, 14f); lineTo(19f, 14f); lineTo(19f, 18f)
            quadTo(19f, 20.5f, 16.5f, 20.5f); lineTo(7.5f, 20.5f)
            quadTo(5f, 20.5f, 5f, 18f); close()
            moveTo(12f, 3.5f); lineTo(12f, 11.2f)
            moveTo(8.4f, 7.8f); lineTo(12f, 11.4f); lineTo(15.6f, 7.8f)
        }
    }

    /**
     * A diagonal runs from the lower left to 19, 5, where two 9-unit arms meet to form the
     * arrowhead.
     */
    val enviar: ImageVector = icono("Enviar") {
        // sale disparado hacia la esquina
        linea {
            moveTo(5f, 19f); lineTo(19f, 5f)
            moveTo(10f, 5f); lineTo(19f, 5f); lineTo(19f, 14f)
        }
    }

    val verificar: ImageVector = icono("Verificar") {
        // escudo con su marca
        linea {
            // The shield's sides run straight from y 6.2 to 12, then two quadratic curves bring
            // them to a point at 12, 21. close() joins the left side back to the top.
            moveTo(12f, 3f); lineTo(20f, 6.2f); lineTo(20f, 12f)
            quadTo(20f, 17.4f, 12f, 21f)
            quadTo(4f, 17.4f, 4f, 12f); lineTo(4f, 6.2f); close()
            moveTo(8.2f, 12.1f); lineTo(11f, 14.7f); lineTo(16f, 9.2f)
        }
    }

    /**
     * Código: tres marcos con su cuadro al centro y, en la esquina libre,
     * cuadros sueltos. Trazado y relleno van juntos en un diseño de 24.
     */
    val codigo: ImageVector = icono("Codigo") {
        linea {
            // Each frame is 7.2 wide, so the first spans 3 to 10.2 and the next starts at 13.8,
            // leaving a 3.6 gap.
            marco(3f, 3f, 7.2f); marco(13.8f, 3f, 7.2f); marco(3f, 13.8f, 7.2f)
        }
        mancha {
            // Each centre square is inset by (7.2 - 2.4) / 2 = 2.4, so cuadro(5.4, 5.4, 2.4) sits
            // exactly in the middle of marco(3, 3, 7.2).
            cuadro(5.4f, 5.4f, 2.4f); cuadro(16.2f, 5.4f, 2.4f); cuadro(5.4f, 16.2f, 2.4f)
            // Four smaller squares fill the free lower right area, from 15 to about 20.2 on both
            // axes.
            cuadro(15f, 15f, 1.7f); cuadro(18.3f, 15f, 1.7f)
            cuadro(15f, 18.3f, 1.7f); cuadro(18.6f, 18.6f, 1.6f)
        }
    }

    val carpeta: ImageVector = icono("Carpeta") {
        linea {
            // One closed outline whose top edge sits higher (y 6.2) from x 10.8 to 20.5 and steps
            // down to y 8.5 on the left, forming the tab.
            moveTo(3.5f, 18.8f); lineTo(20.5f, 18.8f); lineTo(20.5f, 6.2f)
            lineTo(10.8f, 6.2f); lineTo(9.2f, 8.5f); lineTo(3.5f, 8.5f); close()
        }
    }

    val agenda: ImageVector = icono("Agenda") {
        // una libreta con su lomo y una persona dibujada
        linea {
            // A rounded rectangle with corners of radius 2.7, traced clockwise from just right of
            // the top left corner.
            moveTo(8f, 3.5f); lineTo(16.5f, 3.5f); quadTo(19.2f, 3.5f, 19.2f, 6.2f)
            lineTo(19.2f, 17.8f); quadTo(19.2f, 20.5f, 16.5f, 20.5f); lineTo(7.5f, 20.5f)
            quadTo(4.8f, 20.5f, 4.8f, 17.8f); lineTo(4.8f, 6.2f); quadTo(4.8f, 3.5f, 7.5f, 3.5f); close()
            // A spine at x 8.2, followed by a head ring and an open shoulder curve, both centred
            // on x 13.4.
            moveTo(8.2f, 3.5f); lineTo(8.2f, 20.5f)
            anillo(13.4f, 10f, 1.7f)
            moveTo(10.6f, 15.6f); quadTo(13.4f, 13.2f, 16.4f, 15.6f)
        }
    }

    val reloj: ImageVector = icono("Reloj") {
        linea {
            anillo(12f, 12f, 8f)
            // Both hands start from about 12, 12. One rises 4.6 units, and the other runs 3.4
            // right and 2 down.
            moveTo(12f, 7.6f); lineTo(12f, 12.2f); lineTo(15.4f, 14.2f)
        }
    }

    val nodos: ImageVector = icono("Nodos") {
        // tres nodos conectados
        linea {
            // The three edges are drawn first and the rings of radius 2.2 after them, all in the
            // same stroke.
            moveTo(12f, 7.4f); lineTo(6.2f, 16.4f)
            moveTo(12f, 7.4f); lineTo(17.8f, 16.4f)
            moveTo(7.4f, 17.2f); lineTo(16.6f, 17.2f)
            anillo(12f, 6.2f, 2.2f); anillo(5.6f, 17.4f, 2.2f); anillo(18.4f, 17.4f, 2.2f)
        }
    }

    val globo: ImageVector = icono("Globo") {
        linea {
            anillo(12f, 12f, 8f)
            // Two cubic meridians leave 12, 4 and bulge 3.6 units to each side before meeting at
            // 12, 20, the top and bottom of the radius-8 ring.
            moveTo(12f, 4f); curveTo(15.6f, 8f, 15.6f, 16f, 12f, 20f)
            moveTo(12f, 4f); curveTo(8.4f, 8f, 8.4f, 16f, 12f, 20f)
            moveTo(4.2f, 12f); lineTo(19.8f, 12f)
        }
    }

    val pasaporte: ImageVector = icono("Pasaporte") {
        // libreta de documentos con un círculo al frente
        linea {
            // Same layout as agenda, but with corner radius 3, a spine at x 8.6 and a single ring.
            moveTo(8f, 3.2f); lineTo(16f, 3.2f); quadTo(19.2f, 3.2f, 19.2f, 6.2f)
            lineTo(19.2f, 17.8f); quadTo(19.2f, 20.8f, 16.2f, 20.8f); lineTo(7.8f, 20.8f)
            quadTo(4.8f, 20.8f, 4.8f, 17.8f); lineTo(4.8f, 6.2f); quadTo(4.8f, 3.2f, 7.8f, 3.2f); close()
            moveTo(8.6f, 3.2f); lineTo(8.6f, 20.8f)
            anillo(14.2f, 12f, 2.3f)
        }
    }

    val portapapeles: ImageVector = icono("Portapapeles") {
        linea {
            // The board is left open between 16, 5 and 8, 5, so no top edge is drawn behind the
            // clip.
            moveTo(8f, 5f); quadTo(6.2f, 5f, 6.2f, 6.8f)
            lineTo(6.2f, 19.2f); quadTo(6.2f, 21f, 8f, 21f); lineTo(16f, 21f)
            quadTo(17.8f, 21f, 17.8f, 19.2f); lineTo(17.8f, 6.8f)
            quadTo(17.8f, 5f, 16f, 5f)
            // The clip is a closed tab from y 3 to 5.8 that overlaps the board's top by 0.8.
            moveTo(9.2f, 5f); lineTo(9.2f, 4.2f); quadTo(9.2f, 3f, 10.4f, 3f)
            lineTo(13.6f, 3f); quadTo(14.8f, 3f, 14.8f, 4.2f); lineTo(14.8f, 5.8f); lineTo(9.2f, 5.8f); close()
            moveTo(9f, 11.2f); lineTo(15f, 11.2f)
            moveTo(9f, 14.6f); lineTo(13.4f, 14.6f)
        }
    }

    val acercar: ImageVector = icono("Acercar") {
        linea {
            // A dot of radius 1.4 sits under two nested open arches. The inner arch is 7.6 wide
            // and the outer is 13.6.
            anillo(12f, 17.2f, 1.4f)
            moveTo(8.2f, 16.6f); quadTo(8.2f, 10.2f, 12f, 10.2f); quadTo(15.8f, 10.2f, 15.8f, 16.6f)
            moveTo(5.2f, 16.6f); quadTo(5.2f, 6.6f, 12f, 6.6f); quadTo(18.8f, 6.6f, 18.8f, 16.6f)
        }
    }

    val cartera: ImageVector = icono("Cartera") {
        // cartera con una tarjeta asomando encima
        mancha {
            // This icon is filled, not stroked. A tilted card sits above a rounded body, and the
            // card's lower right corner touches the body's top edge at y 11.2.
            moveTo(6.4f, 4.6f); lineTo(18.8f, 6.4f); lineTo(17.6f, 11.2f); lineTo(5.2f, 9.4f); close()
            moveTo(3.4f, 11.2f); lineTo(20.6f, 11.2f); quadTo(21.8f, 11.2f, 21.8f, 12.5f)
            lineTo(21.8f, 19.2f); quadTo(21.8f, 20.8f, 20.2f, 20.8f); lineTo(3.8f, 20.8f)
            quadTo(2.2f, 20.8f, 2.2f, 19.2f); lineTo(2.2f, 12.5f); quadTo(2.2f, 11.2f, 3.4f, 11.2f); close()
        }
    }


    /**
     * Under EvenOdd, any point covered by two subpaths is left empty. The check inside the box
     * becomes a hole, and so does the band from y 8.8 to 9.6 where the ballot overlaps the box.
     */
    val votar: ImageVector = icono("Votar") {
        // urna con la boleta encima; el relleno par-impar deja calada la marca
        addPath(
            pathData = PathBuilder().apply {
                moveTo(8.6f, 3.2f); lineTo(15.4f, 3.2f); quadTo(16.4f, 3.2f, 16.4f, 4.2f)
                lineTo(16.4f, 9.6f); lineTo(7.6f, 9.6f); lineTo(7.6f, 4.2f); quadTo(7.6f, 3.2f, 8.6f, 3.2f); close()
                moveTo(3.6f, 8.8f); lineTo(20.4f, 8.8f); quadTo(21.6f, 8.8f, 21.6f, 10.2f)
                lineTo(21.6f, 19.4f); quadTo(21.6f, 21f, 20f, 21f); lineTo(4f, 21f)
                quadTo(2.4f, 21f, 2.4f, 19.4f); lineTo(2.4f, 10.2f); quadTo(2.4f, 8.8f, 3.6f, 8.8f); close()
                moveTo(8f, 14.8f); lineTo(10.7f, 17.6f); lineTo(16.2f, 11.8f)
                lineTo(14.6f, 10.4f); lineTo(10.7f, 14.6f); lineTo(9.4f, 13.4f); close()
            }.nodes,
            pathFillType = PathFillType.EvenOdd,
            fill = SolidColor(Color.Black),
        )
    }
    val boleto: ImageVector = icono("Boleto") {
        linea {
            // The sides are notched by quadratic curves between y 10.2 and 13.8, with control
            // points 2.4 units inside, at x 17.6 and 6.4.
            moveTo(4f, 7.5f); lineTo(20f, 7.5f); lineTo(20f, 10.2f)
            quadTo(17.6f, 12f, 20f, 13.8f); lineTo(20f, 16.5f); lineTo(4f, 16.5f)
            lineTo(4f, 13.8f); quadTo(6.4f, 12f, 4f, 10.2f); close()
            moveTo(9f, 7.5f); lineTo(9f, 16.5f)
        }
    }

    val persona: ImageVector = icono("Persona") {
        linea {
            // A head ring of radius 3 at 12, 8 sits above an open shoulder arc 13.6 units wide.
            anillo(12f, 8f, 3f)
            moveTo(5.2f, 19.5f); quadTo(12f, 13.2f, 18.8f, 19.5f)
        }
    }
}
