/*
 * Schedules and posts reminders for shows. rearmarAvisos merges the user's open tickets with
 * followed shows that writeAvisos saves as JSON, and horasDe gives each show up to two trigger
 * times. Each time is either posted at once, if already past, or set as an AlarmManager alarm
 * whose broadcast goes to AvisoFuncionReceiver. The SharedPreferences file "cigo-avisos" keeps the
 * keys armed on the last run ("armados") and the keys already shown ("vistos"), so a rerun cancels
 * alarms that are no longer wanted and never repeats an overdue notice. Alarm request codes and
 * notification ids both use eventId*2 plus 0 for "dia" or 1 for "pronto", so each show-and-kind
 * pair has one slot.
 */
package app.jalvenex.aura

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileFilter
import java.time.Instant
import java.time.ZoneId

private const val CANAL = "funciones"
private const val ACCION = "app.jalvenex.aura.AVISO_FUNCION"
private const val ZONA = "America/Mexico_City"
/**
 * In seconds, because every time in this code is epoch seconds; closesAt minus this gives the
 * "pronto" time.
 */
private const val DOS_HORAS = 2 * 3600L

/** Lee los avisos guardados ({@code avisos-boletos-*.json}). */
fun readAvisos(file: File): List<AvisoShow> {
    // A missing file means no followed shows, and any parse error below also yields an empty list
    // through getOrDefault.
    if (!file.exists()) return emptyList()
    return runCatching {
        val arr = JSONArray(file.readText())
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optLong("eventId")
            val closesAt = o.optLong("closesAt")
            // optLong returns 0 for absent or non-numeric fields, so entries without a usable id
            // or close time are dropped instead of failing the whole list.
            if (id <= 0 || closesAt <= 0) return@mapNotNull null
            AvisoShow(
                eventId = id,
                title = o.optString("title").ifBlank { "Función" },
                venue = o.optString("venue"),
                closesAt = closesAt,
                whenLabel = o.optString("whenLabel"),
            )
        }
    }.getOrDefault(emptyList())
}

/**
 * Reescribe en disco la lista de avisos que {@code readAvisos} lee:
 * {@code {eventId, title, venue, closesAt, whenLabel}}.
 */
fun writeAvisos(file: File, rows: List<AvisoShow>) {
    val arr = JSONArray()
    rows.forEach { s ->
        arr.put(JSONObject()
            .put("eventId", s.eventId)
            .put("title", s.title)
            .put("venue", s.venue)
            .put("closesAt", s.closesAt)
            .put("whenLabel", s.whenLabel))
    }
    // The file is overwritten whole, so rows must be the complete list and not just additions.
    file.parentFile?.mkdirs()
    file.writeText(arr.toString())
}

/** ¿Hay permiso para mostrar avisos? (en Android 13+ hay que concederlo). */
fun puedeAvisar(context: Context): Boolean =
    Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/**
 * Arma los avisos de una lista de espectáculos. Llamar cada vez que cambien los boletos o las
 * cartelera seguidas. Idempotente: re-programar la misma alarma la reemplaza.
 */
fun rearmarAvisos(context: Context, boletos: List<Boleto>, seguidos: List<AvisoShow>) {
    val now = System.currentTimeMillis() / 1000
    // Espectáculos vigentes: tus boletos vigentes + los seguidos que sigan vigentes (dedupe).
    val shows = LinkedHashMap<Long, AvisoShow>()
    // Tickets go in first, so a followed show with the same eventId is skipped and the ticket's
    // data wins; LinkedHashMap keeps insertion order.
    boletos.filter { !it.finalized && !it.cancelled && it.closesAt > now }
        .forEach { b -> shows[b.eventId] = AvisoShow(b.eventId, b.title, b.venue, b.closesAt, b.whenLabel) }
    seguidos.filter { it.closesAt > now }
        .forEach { s -> if (s.eventId !in shows) shows[s.eventId] = s }

    // Without AlarmManager nothing is scheduled and the stored "armados" set is left unchanged.
    val am = context.getSystemService(AlarmManager::class.java) ?: return
    val prefs = context.getSharedPreferences("cigo-avisos", Context.MODE_PRIVATE)
    val previos = prefs.getStringSet("armados", emptySet()) ?: emptySet()
    val nuevos = mutableSetOf<String>()

    shows.values.forEach { show ->
        for ((kind, whenSec) in horasDe(show)) {
            // A key such as "42:dia" names one alarm in both stored sets and is split back into id
            // and kind when cancelling.
            val key = "${show.eventId}:$kind"
            nuevos.add(key)
            // A past time cannot be alarmed; e.g. rearming at 10:00 for a show closing at 20:00
            // posts the 9:00 "dia" notice now and sets "pronto" for 18:00.
            if (whenSec <= now) {
                // Ya pasó esa hora: publica el aviso pendiente una sola vez.
                if (!puedeAvisar(context)) continue
                val vistos = prefs.getStringSet("vistos", emptySet()) ?: emptySet()
                if (key !in vistos) {
                    publicarAviso(context, show, kind)
                    // Only the last 120 keys in the set's iteration order are kept, which bounds
                    // the stored set.
                    prefs.edit().putStringSet("vistos", (vistos + key).toList().takeLast(120).toSet()).apply()
                }
            } else {
                // AlarmManager takes milliseconds; the same request code replaces any earlier
                // alarm for this key, which keeps reruns idempotent.
                programarAlarma(am, whenSec * 1000, avisoPending(context, show, kind))
            }
        }
    }
    // Cancela los que ya no aplican (p. ej. quitaste un espectáculo de la lista).
    (previos - nuevos).forEach { key ->
        val parts = key.split(":")
        // PendingIntent matching ignores extras, so a blank show with the same id and kind
        // rebuilds an equal PendingIntent for cancel; keys that fail to parse are skipped.
        parts.getOrNull(0)?.toLongOrNull()?.let { id ->
            parts.getOrNull(1)?.let { kind -> am.cancel(avisoPending(context, AvisoShow(id, "", "", 0, ""), kind)) }
        }
    }
    // Saved after cancelling so that the next run compares against exactly what is armed now.
    prefs.edit().putStringSet("armados", nuevos).apply()
}

/** Vuelve a armar los avisos con los boletos y los avisos guardados en disco. */
fun rearmarAvisosGuardados(context: Context) {
    val dir = context.filesDir
    // The "avisos-boletos-" files do not start with "boletos-", so the two filters never read the
    // same file; a null listing counts as empty.
    val boletos = (dir.listFiles(FileFilter { f -> f.name.startsWith("boletos-") && f.name.endsWith(".json") }) ?: emptyArray())
        .flatMap { readCachedBoletos(it) }
    val seguidos = (dir.listFiles(FileFilter { f -> f.name.startsWith("avisos-boletos-") && f.name.endsWith(".json") }) ?: emptyArray())
        .flatMap { readAvisos(it) }
    rearmarAvisos(context, boletos, seguidos)
}

/** Hora del aviso: el día del show a las 9:00 (MX) y 2 h antes de cerrar la venta. */
private fun horasDe(show: AvisoShow): List<Pair<String, Long>> {
    val zone = ZoneId.of(ZONA)
    val dia = Instant.ofEpochSecond(show.closesAt).atZone(zone).toLocalDate()
    // The 9:00 time is taken on the local date of closesAt in ZONA, not on the device's date.
    val nueve = dia.atTime(9, 0).atZone(zone).toEpochSecond()
    val pronto = show.closesAt - DOS_HORAS
    val out = mutableListOf<Pair<String, Long>>()
    // e.g. a close at 20:00 gives "dia" at 9:00 and "pronto" at 18:00; a close at 9:15 fails the
    // 9:30 test and gives only "pronto" at 7:15.
    if (nueve + 30 * 60 < show.closesAt) out.add("dia" to nueve) // si cierra antes de las 9:30 no aplica
    out.add("pronto" to pronto)
    return out
}

private fun programarAlarma(am: AlarmManager, whenMs: Long, pending: PendingIntent) {
    // Alarma exacta si se permite (Android 12+ pide permiso); si no, una aproximada.
    if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
        // If the exact call throws, control falls through to the inexact alarm below instead of
        // failing.
        runCatching { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pending) }
            .onSuccess { return }
    }
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pending)
}

private fun avisoPending(context: Context, show: AvisoShow, kind: String): PendingIntent {
    val intent = Intent(context, AvisoFuncionReceiver::class.java)
        .setAction(ACCION)
        .putExtra("eventId", show.eventId)
        .putExtra("kind", kind)
        .putExtra("title", show.title)
        .putExtra("venue", show.venue)
        .putExtra("whenLabel", show.whenLabel)
        .putExtra("closesAt", show.closesAt)
    return PendingIntent.getBroadcast(
        context,
        (show.eventId * 2 + (if (kind == "dia") 0 else 1)).toInt(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}

/** Publica la notificación del aviso de una función. */
internal fun publicarAviso(context: Context, show: AvisoShow, kind: String) {
    // Si el espectáculo ya cerró la venta, no se avisa.
    if (show.closesAt > 0 && System.currentTimeMillis() / 1000 > show.closesAt) return
    // Creating the channel on each post is needed before notifying; an existing channel with the
    // same id is not duplicated.
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    nm.createNotificationChannel(NotificationChannel(CANAL, "Funciones", NotificationManager.IMPORTANCE_HIGH))
    val pi = Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
    // Request code 7 here and 8 in publicarAnuncio keep the two tap intents separate.
    val abrir = PendingIntent.getActivity(context, 7, pi, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // Blank parts are dropped so no stray separator appears; venue "" and whenLabel "8 pm" give
    // just "8 pm".
    val cuando = listOf(show.venue, show.whenLabel).filter { it.isNotBlank() }.joinToString(" · ")
    val titulo = if (kind == "dia") "Hoy hay función" else "Empieza en 2 horas"
    val texto = listOf(show.title, cuando).filter { it.isNotBlank() }.joinToString(" · ")
    val builder = Notification.Builder(context, CANAL)
    runCatching {
        // A second notice of the same show and kind replaces the first; any failure while posting
        // is swallowed by runCatching.
        nm.notify((show.eventId * 2 + (if (kind == "dia") 0 else 1)).toInt(),
            builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(titulo).setContentText(texto).setAutoCancel(true).setContentIntent(abrir).build())
    }
}

/** Publica un aviso inmediato con título y texto. */
fun publicarAnuncio(context: Context, title: String, text: String) {
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    nm.createNotificationChannel(NotificationChannel(CANAL, "Funciones", NotificationManager.IMPORTANCE_HIGH))
    val pi = Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
    val abrir = PendingIntent.getActivity(context, 8, pi, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val builder = Notification.Builder(context, CANAL)
    runCatching {
        // The id comes from the text's hash, so posting the same text again replaces the earlier
        // notice.
        nm.notify(text.hashCode(),
            builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(text).setAutoCancel(true).setContentIntent(abrir).build())
    }
}
