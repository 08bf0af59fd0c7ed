/*
 * For positive web, resets trail to inicio and opens the web tab.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

fun auraOpenWeb(web: Int, trail: MutableState<List<String>>, tab: MutableState<String>) {
    if (web > 0) {
        trail.value = listOf("inicio")
        tab.value = "web"
    }
}
