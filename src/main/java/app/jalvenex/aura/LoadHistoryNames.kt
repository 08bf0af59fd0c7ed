/*
 * Gathers one attester per history row, repeats included, and hands the list to the activity's
 * name lookup.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState
import kotlin.concurrent.thread

/**
 * Resuelve en segundo plano los nombres de los atestadores del historial y
 * vuelca el mapa en `namesState` al terminar.
 */
fun loadHistoryNames(
    rows: List<HistoryRow>,
    activity: MainActivity,
    namesState: MutableState<Map<String, String>>,
) {
    val ats = rows.map { it.attester }
    thread {
        val map = activity.loadNames(ats)
        // The Compose state is written only on the UI thread, never from the worker.
        activity.runOnUiThread { namesState.value = map }
    }
}
