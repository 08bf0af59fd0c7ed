/*
 * Keeps the network watch chained: every tick schedules the next one before and after doing a
 * watch pass in a background thread. This means armarVigilia runs twice per tick, and the finally
 * block guarantees the second call.
 */
package app.jalvenex.aura

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/**
 * Handles each tick of the network watch: re-arms the next tick first, then runs a pass in
 * the background under goAsync and a wake lock, and re-arms again afterwards.
 */
class AvisoCadenaReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "app.jalvenex.aura.AVISO_CADENA") return
        // Re-arms the next tick first, so the chain goes on even if this pass fails.
        armarVigilia(context)

        val pending = goAsync()
        Thread {
            val wakeLock = context.getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cigo:cadena")
            // The lock expires after 60 seconds even if the pass never returns.
            wakeLock?.acquire(60_000)
            try {
                vigilarCadena(context)
            } catch (t: Throwable) {
                // A failed pass must not stop the chain.
            } finally {
                armarVigilia(context)
                // If the 60 seconds have passed, the lock is no longer held, and release is
                // skipped because it would throw.
                if (wakeLock?.isHeld == true) wakeLock.release()
                pending.finish()
            }
        }.start()
    }
}
