/*
 * Effect result that turns off NFC reader mode on the activity when the effect is disposed.
 */
package app.jalvenex.aura

import android.nfc.NfcAdapter
import androidx.compose.runtime.DisposableEffectResult

internal class CosasNfcReaderDisposable(
    private val adapter: NfcAdapter,
    private val activity: MainActivity,
) : DisposableEffectResult {
    override fun dispose() {
        adapter.disableReaderMode(activity)
    }
}
