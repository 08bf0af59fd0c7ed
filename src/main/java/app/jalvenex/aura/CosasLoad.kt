/*
 * Replaces the rows state with what loadThings reads from the file.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState
import java.io.File

// Carga las cosas desde el archivo.

internal suspend fun cosasLoad(
    file: File,
    rows: MutableState<List<Cosa>>,
) {
    rows.value = loadThings(file)
}
