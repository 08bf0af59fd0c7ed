/*
 * Holds ready-made composable lambdas that draw fixed Spanish text labels. Each one is stored once
 * as a property of a singleton object, so every caller reuses the same lambda instance instead of
 * building a new one on each composition. Most take a RowScope receiver, which fits content slots
 * that lay their children out in a row, such as button content. None read state or parameters, so
 * what they draw never changes.
 */
package app.jalvenex.aura

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object PapelesLabels {
    /**
     * Unlike the white labels below, this one sets its own fixed color, so it keeps that color
     * whatever the surrounding content color is.
     */
    internal val documentacion: @Composable RowScope.() -> Unit = {
        Text(
            text = "Documentación",
            color = Color(0xFFF3E6C4),
        )
    }
    /**
     * Passes no color, so Material3 Text falls back to the ambient content color; the next lambda
     * does the same.
     */
    internal val quienRecibe: @Composable () -> Unit = {
        Text(text = "Quien recibe")
    }
    internal val queCambio: @Composable () -> Unit = {
        Text(text = "Qué cambió")
    }
    /**
     * From here down, the labels hardcode Color.White, so they stay white even if the theme's
     * content color changes.
     */
    internal val copiarHuella: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copiar huella",
            color = Color.White,
        )
    }
    internal val copiarRecibo: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copiar recibo",
            color = Color.White,
        )
    }
    internal val mostrarEnGrande: @Composable RowScope.() -> Unit = {
        Text(
            text = "Mostrar en grande",
            color = Color.White,
        )
    }
    internal val tomarFoto: @Composable RowScope.() -> Unit = {
        Text(
            text = "Tomar foto",
            color = Color.White,
        )
    }
    internal val elegirArchivo: @Composable RowScope.() -> Unit = {
        Text(
            text = "Elegir archivo",
            color = Color.White,
        )
    }
    internal val abrir: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abrir",
            color = Color.White,
        )
    }
    internal val firmarTambien: @Composable RowScope.() -> Unit = {
        Text(
            text = "Firmar también",
            color = Color.White,
        )
    }
    internal val comprobar: @Composable RowScope.() -> Unit = {
        Text(
            text = "Comprobar",
            color = Color.White,
        )
    }
    internal val enviar: @Composable RowScope.() -> Unit = {
        Text(
            text = "Enviar",
            color = Color.White,
        )
    }
    internal val guardar: @Composable RowScope.() -> Unit = {
        Text(
            text = "Guardar",
            color = Color.White,
        )
    }
    internal val quitarDeEsteTelefono: @Composable RowScope.() -> Unit = {
        Text(
            text = "Quitar de este teléfono",
            color = Color.White,
        )
    }
    internal val copiar: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copiar",
            color = Color.White,
        )
    }
    /**
     * Wraps a no-argument GoldChip call so it can be passed wherever a plain composable lambda is
     * expected.
     */
    internal val goldChip: @Composable () -> Unit = {
        GoldChip()
    }
}
