/*
 * Decides which stored credential to flag as newly arrived by comparing credential hashes with a
 * set of seen hashes kept in shared preferences.
 */
package app.jalvenex.aura

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import app.jalvenex.aura.vault.StoredCredential

/**
 * Detecta las credenciales que llegaron sin que se hayan visto.
 *
 * Las comparamos con una lista de huellas ya vistas que guardamos aparte.
 */
fun updateArriveCredential(
    prefs: SharedPreferences,
    creds: List<StoredCredential>,
    arriveState: MutableState<String>,
) {
    val vistas = prefs.getStringSet("vistas", emptySet())?.toHashSet() ?: hashSetOf()
    if (!prefs.getBoolean("lista", false)) {
        // Primera carga: todo lo que ya hay cuenta como visto y no se marca como nuevo.
        prefs.edit()
            .putBoolean("lista", true)
            .putStringSet("vistas", creds.map { it.credHash }.toSet())
            .apply()
        return
    }
    // The last unseen credential in list order wins; for example, with hashes A, B and C and only
    // A seen, C is chosen.
    val nueva = creds.lastOrNull { it.credHash !in vistas }
    // An arrival already pending in the state is not overwritten.
    if (nueva != null && arriveState.value.isEmpty()) arriveState.value = nueva.credHash
}
