/*
 * Dispose hook that turns off NFC reader mode for the activity, or does nothing without an
 * adapter.
 */
package app.jalvenex.aura

import android.nfc.NfcAdapter
import androidx.compose.runtime.DisposableEffectResult

class NfcReaderDisposer(private val adapter: NfcAdapter?, private val activity: MainActivity) : DisposableEffectResult {
    override fun dispose() {
        adapter?.disableReaderMode(activity)
    }
}
