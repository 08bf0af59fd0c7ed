/*
 * Loads the open contact card's extra details off the main thread and saves them to the file,
 * showing reading progress in leyendoFicha meanwhile.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun agendaLoadFicha(
    ficha: MutableState<String>,
    rows: MutableState<List<Contacto>>,
    leyendoFicha: MutableState<Boolean>,
    activity: MainActivity,
    file: File,
    writing: MutableState<Boolean>,
    editAddress: MutableState<String>,
    sharing: MutableState<Boolean>,
    note: MutableState<String>
) {
    val address = ficha.value
    if (address.isBlank()) return
    // Stops silently when the open address matches no row; matching ignores case.
    val local = rows.value.find { it.address.equals(address, true) } ?: return
    leyendoFicha.value = true
    val rich = withContext(Dispatchers.IO) {
        // Any enrichment failure keeps the local contact, so the save below still runs.
        runCatching { activity.enrichContact(local) }.getOrElse { local }
    }
    leyendoFicha.value = false
    // Solo guarda si la ficha abierta sigue siendo la misma tras la lectura.
    if (ficha.value.equals(address, true)) {
        MainActivity.agendaKeep(file, rows, writing, editAddress, sharing, note, rich, true)
    }
}
