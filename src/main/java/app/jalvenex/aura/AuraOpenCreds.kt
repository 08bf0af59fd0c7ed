/*
 * Switches to the creds tab only when inbound is positive.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

fun auraOpenCreds(inbound: Int, tab: MutableState<String>) {
    if (inbound > 0) tab.value = "creds"
}
