/*
 * Turns a scheduled show alarm into a posted notification and records it as seen in
 * SharedPreferences. The intent extras carry the show fields and the notice kind. The seen key
 * combines the event id and the kind.
 */
package app.jalvenex.aura

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives an AlarmManager wake-up and publishes the local notification for the show.
 */
class AvisoFuncionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "app.jalvenex.aura.AVISO_FUNCION") return
        // Missing extras become 0 or an empty string rather than failing.
        val show = AvisoShow(
            eventId = intent.getLongExtra("eventId", 0L),
            title = intent.getStringExtra("title").orEmpty(),
            venue = intent.getStringExtra("venue").orEmpty(),
            closesAt = intent.getLongExtra("closesAt", 0L),
            whenLabel = intent.getStringExtra("whenLabel").orEmpty(),
        )
        val kind = intent.getStringExtra("kind").orEmpty()
        // A blank kind falls back to "pronto", and that same value is used both to publish and in
        // the seen key.
        val safeKind = kind.ifBlank { "pronto" }

        publicarAviso(context, show, safeKind)

        // Marks the notice as seen. The set from getStringSet must not be modified, so it is
        // copied first; at most 120 entries are kept.
        val prefs = context.getSharedPreferences("cigo-avisos", Context.MODE_PRIVATE)
        val vistos = (prefs.getStringSet("vistos", emptySet()) ?: emptySet()).toMutableSet()
        // Example: event 42 of kind "pronto" gives "42:pronto". Because this is a set, repeating
        // that notice adds nothing.
        vistos.add("${show.eventId}:$safeKind")
        // With 121 entries, takeLast keeps 120 of them in the set's iteration order.
        prefs.edit().putStringSet("vistos", vistos.toList().takeLast(120).toSet()).apply()
    }
}
