/*
 * For a positive openWeb count, resets trail to inicio and opens the web tab.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

fun auraOpenWeb(openWeb: Int, trail: MutableState<List<String>>, tab: MutableState<String>) {
    if (openWeb > 0) {
        trail.value = listOf("inicio")
        tab.value = "web"
    }
}
