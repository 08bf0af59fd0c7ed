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

/**
 * The backtick names are used exactly as written, so renaming a property breaks every reference to
 * it.
 */
internal object `ComposableSingletons$PapelesKt` {
    /**
     * Unlike the white labels below, this one sets its own fixed color, so it keeps that color
     * whatever the surrounding content color is.
     */
    internal val `lambda$549027808`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Documentación",
            color = Color(0xFFF3E6C4),
        )
    }
    /**
     * Passes no color, so Material3 Text falls back to the ambient content color; the next lambda
     * does the same.
     */
    internal val `lambda$998062466`: @Composable () -> Unit = {
        Text(text = "Quien recibe")
    }
    internal val `lambda$_1768846705`: @Composable () -> Unit = {
        Text(text = "Qué cambió")
    }
    /**
     * From here down, the labels hardcode Color.White, so they stay white even if the theme's
     * content color changes.
     */
    internal val `lambda$1000062694`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copiar huella",
            color = Color.White,
        )
    }
    internal val `lambda$1259069903`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copiar recibo",
            color = Color.White,
        )
    }
    internal val `lambda$1736557629`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Mostrar en grande",
            color = Color.White,
        )
    }
    internal val `lambda$234188280`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Tomar foto",
            color = Color.White,
        )
    }
    internal val `lambda$664528481`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Elegir archivo",
            color = Color.White,
        )
    }
    internal val `lambda$504585318`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abrir",
            color = Color.White,
        )
    }
    internal val `lambda$_1998900643`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Firmar también",
            color = Color.White,
        )
    }
    internal val `lambda$_2061901941`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Comprobar",
            color = Color.White,
        )
    }
    internal val `lambda$1213038658`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Enviar",
            color = Color.White,
        )
    }
    internal val `lambda$_18253885`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Guardar",
            color = Color.White,
        )
    }
    internal val `lambda$_1249546428`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Quitar de este teléfono",
            color = Color.White,
        )
    }
    internal val `lambda$1267964077`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copiar",
            color = Color.White,
        )
    }
    /**
     * Wraps a no-argument GoldChip call so it can be passed wherever a plain composable lambda is
     * expected.
     */
    internal val `lambda$2122126351`: @Composable () -> Unit = {
        GoldChip()
    }
}
