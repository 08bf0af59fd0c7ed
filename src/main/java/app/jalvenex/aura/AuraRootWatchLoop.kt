/*
 * When watching, asks for notification permission on API 33+ if not granted, then polls chain,
 * votes and payments every minute.
 */
package app.jalvenex.aura

import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

// Bucle de vigilancia mientras Aura está abierta: pide permiso de notificaciones
// (Android 13+) y revisa cada 60 s cadena, votos y pagos.

internal suspend fun auraRootWatchLoop(
    watching: Boolean,
    activity: MainActivity,
) {
    if (!watching) return
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) !=
        android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
        activity.requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 41)
    }
    // This loop never ends by itself; only cancelling the calling coroutine, during delay, stops
    // it.
    while (true) {
        activity.watchChain()
        activity.watchVotes()
        activity.watchPayments()
        delay(60_000)
    }
}
