/*
 * Ties NFC reader-mode shutdown to a Compose effect's lifetime, acting on the adapter and activity
 * captured when the effect started.
 */
package app.jalvenex.aura

import android.nfc.NfcAdapter

import androidx.compose.runtime.DisposableEffectResult

/** Desactiva el modo lector NFC al desecharse el efecto. */
class AgendaNfcDisposable(
    private val adapter: NfcAdapter,
    private val activity: MainActivity
) : DisposableEffectResult {
    override fun dispose() {
        adapter.disableReaderMode(activity)
    }
}
