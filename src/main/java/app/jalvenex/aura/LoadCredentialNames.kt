/*
 * Collects issuer and subject identifiers from every stored credential's token, resolves their
 * names on a worker thread, and publishes the map on the UI thread.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState
import app.jalvenex.aura.protocol.peekJwt
import app.jalvenex.aura.vault.StoredCredential
import kotlin.concurrent.thread

/**
 * Resuelve los nombres públicos de todas las identidades que figuran en las
 * credenciales (emisores y titulares) en una sola pasada.
 */
fun loadCredentialNames(
    creds: List<StoredCredential>,
    activity: MainActivity,
    namesState: MutableState<Map<String, String>>,
) {
    val dids = creds.flatMap {
        val d = peekJwt(it.jwt)
        listOf(d.issuerDid, d.subjectDid)
    }
    // Only the name lookup leaves the caller's thread, because the tokens are parsed before this
    // point.
    thread {
        val map = activity.loadNames(dids)
        activity.runOnUiThread { namesState.value = map }
    }
}
