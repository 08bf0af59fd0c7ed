/*
 * Extends the library's QR capture screen, dropping requested orientation changes on older Android
 * versions and passing them to the parent otherwise.
 */
package app.jalvenex.aura

import android.os.Build

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * Captura de QR que, en API 27 y anteriores, ignora los cambios de
 * orientación pedidos.
 */
class ScanActivity : CaptureActivity() {
    override fun setRequestedOrientation(requestedOrientation: Int) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) return
        super.setRequestedOrientation(requestedOrientation)
    }
}
