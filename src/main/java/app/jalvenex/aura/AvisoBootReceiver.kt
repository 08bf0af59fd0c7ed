/*
 * After a boot or an app update, restores the notice schedule and starts the network watch, then
 * runs one watch pass off the main thread before the broadcast completes.
 */
package app.jalvenex.aura

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/**
 * On boot, re-arms the saved local notifications; on boot or package update, arms the
 * network watch and runs one pass of it right away.
 */
class AvisoBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        if (action == Intent.ACTION_BOOT_COMPLETED) rearmarAvisosGuardados(context)
        armarVigilia(context)
        // Runs the first pass now in the background, under goAsync and a wake lock.
        val pending = goAsync()
        Thread {
            val wl = context.getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cigo:cadena")
            // The 60-second timeout frees the lock by itself if the pass hangs; the isHeld check
            // avoids releasing a lock that has already timed out, which would throw.
            wl?.acquire(60_000)
            runCatching { vigilarCadena(context) }
            if (wl?.isHeld == true) wl.release()
            pending.finish()
        }.start()
    }
}
