/*
 * When drafting starts with an empty node list, fetches disco.mine nodes on a background thread
 * and publishes them on the UI thread.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState
import kotlin.concurrent.thread

// Al abrir el formulario de alta se traen los nodos conocidos (disco.mine),
// fuera del hilo principal; si falla, la lista queda vacía.

internal suspend fun civicoDraftNodes(
    drafting: MutableState<Boolean>,
    nodos: MutableState<List<DiscoNodeCard>>,
    nodosListos: MutableState<Boolean>,
    activity: MainActivity,
) {
    // A non-empty list skips the fetch.
    if (drafting.value && nodos.value.isEmpty()) {
        thread {
            val lista = runCatching {
                parseDiscoNodes(activity.runAction("disco.mine").toString())
            }.getOrDefault(emptyList())
            activity.runOnUiThread {
                nodos.value = lista
                nodosListos.value = true
            }
        }
    }
}
