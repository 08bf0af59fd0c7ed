/*
 * The Cosas section: things with their history, kept in a file (loadThings/saveThings). A thing is
 * given by link, QR or as the NDEF text of the phone's tag (cosaLink), with the receiver read by
 * an NFC tap (readHolder); a thing offered by link, QR or tap (cosaFromLink) waits in the "barter"
 * tab until it is taken in with mergeHechos.
 */
package app.jalvenex.aura

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

/** Offers the thing of a cigo:cosa: link: it waits in the barter tab. False when the text is no such link. */
fun offerThing(activity: MainActivity, text: String): Boolean {
    // cosaFromLink returns null for text that is not a thing link, and then nothing changes. On
    // success the offered thing replaces any earlier offer still waiting, and incomingBarter is
    // raised on every accepted offer, even a repeat of the same link.
    activity.offeredThing = cosaFromLink(text) ?: return false
    activity.incomingBarter++
    return true
}

/** Takes the offered thing in: a thing already here keeps its own record and gains the new events once. */
fun takeThing(file: File, offered: Cosa): List<Cosa> {
    // Reads the saved file rather than the screen's list, so the file is the base being merged
    // into. The caller stores the returned list in its state.
    val rows = loadThings(file)
    val here = rows.find { it.id == offered.id }
    // A new id is appended at the end. For a known id, every field except photo and hechos comes
    // from the offered copy: photo stays local and the event lists go through mergeHechos.
    val next = if (here == null) rows + offered
    else rows.map { if (it.id == offered.id) offered.copy(photo = it.photo, hechos = mergeHechos(it.hechos, offered.hechos)) else it }
    // Saving happens before returning, so the file and the list the screen then shows are the
    // same.
    saveThings(file, next)
    return next
}

/** Adds an event to the thing: its status becomes the event's, and a handed-over thing changes owner. */
fun withHecho(thing: Cosa, hecho: Hecho): Cosa = thing.copy(
    status = hecho.status,
    owner = if (estadoSlug(hecho.status) == "entregada" && hecho.who.isNotBlank()) hecho.who else thing.owner,
    hechos = mergeHechos(thing.hechos, listOf(hecho)),
)

/**
 * Reads only the first record of the tag's NDEF message. A record that converts to a URI is
 * returned as-is, and any other record is decoded as an NDEF Text record. Returns null when the
 * tag has no Ndef technology, no message or an empty payload.
 */
private fun ndefText(tag: Tag): String? {
    val ndef = Ndef.get(tag) ?: return null
    // close runs in finally even when the read throws, and an error from close itself is swallowed
    // so it cannot hide the result.
    val rec = try { ndef.connect(); ndef.ndefMessage } finally { runCatching { ndef.close() } }?.records?.firstOrNull() ?: return null
    rec.toUri()?.let { return it.toString() }
    val p = rec.payload
    if (p.isEmpty()) return null
    // In a Text record the low six bits of the status byte give the length of the language code.
    // For payload [0x02,'e','n','h','i'], lang is 2, so the text starts at index 3 with length
    // 5-1-2 = 2, giving "hi".
    val lang = p[0].toInt() and 0x3f
    return String(p, 1 + lang, p.size - 1 - lang, Charsets.UTF_8)
}

/**
 * Shows exactly one of three views inside the Column: a pending offer (only in the barter tab),
 * the open thing, or the list. Each of the first two ends the Column early with return@Column.
 */
@Composable
fun Cosas(activity: MainActivity, trail: MutableState<List<String>>, tab: MutableState<String>) {
    val file = remember { File(activity.filesDir, "cosas.json") }
    // Starts empty and is filled by cosasLoad in the first LaunchedEffect. After that, keep and
    // takeThing replace it.
    val rows = remember { mutableStateOf(emptyList<Cosa>()) }
    val open = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    val giving = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf("") }
    val who = remember { mutableStateOf("") }
    val what = remember { mutableStateOf("") }
    // Holds the status the next Anotar will record. Opening a thing from the list resets it to
    // that thing's current status.
    val status = remember { mutableStateOf("Conmigo") }
    val link = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    val clip = LocalClipboardManager.current
    // Empty when the wallet has no identity. It becomes the owner and the who of a newly added
    // thing.
    val me = activity.wallet.identity?.address.orEmpty()
    val scan = rememberLauncherForActivityResult(ScanContract()) { r ->
        r.contents?.let { if (!offerThing(activity, it)) note.value = "Ese código no es una cosa." }
    }
    // Writes the file first and then the state, so the list on screen never shows something that
    // was not saved.
    fun keep(next: List<Cosa>) { saveThings(file, next); rows.value = next }

    LaunchedEffect(Unit) { cosasLoad(file, rows) }
    // Jumps back to the top whenever the tab changes or a different thing is opened or closed.
    LaunchedEffect(tab.value, open.value) { cosasScrollReset(scroll) }
    // Con la cosa abierta para entregar, acercar otro teléfono lee quién la recibe; si no, lee la cosa que ofrece.
    DisposableEffect(giving.value) {
        // Without an NFC adapter the effect does nothing, so taps are neither read nor offered.
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        if (adapter == null) CosasNoopDisposable() else {
            // A fresh random 16-byte challenge is made each time the effect restarts, which
            // happens whenever giving flips.
            val challenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // The reader callback runs later on another thread, so it uses this captured value. A
            // change of giving restarts the effect with a new callback.
            val forGiving = giving.value
            adapter.enableReaderMode(activity, { tag ->
                val read = runCatching { if (forGiving) readHolder(tag, challenge) else ndefText(tag).orEmpty() }
                // The NFC callback is not on the main thread, so all state changes are posted to
                // it.
                activity.runOnUiThread {
                    read.onSuccess { text ->
                        if (forGiving) who.value = text
                        else if (!offerThing(activity, text)) note.value = "Ese teléfono no ofrece una cosa."
                    }.onFailure { note.value = it.message ?: "No se pudo leer." }
                }
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B, null)
            // DisposableEffect needs a cleanup result, and this one runs when giving changes or
            // the screen leaves composition.
            CosasNfcReaderDisposable(adapter, activity)
        }
    }
    // Null when nothing is open, or when the open id is no longer in rows.
    val shown = rows.value.find { it.id == open.value }
    // Exists only while giving and a thing is open. The effect below is keyed on this string, so
    // any change to it restarts the effect.
    val giveLink = if (giving.value && shown != null) cosaLink(shown) else null
    DisposableEffect(giveLink) {
        // Only a non-null link is placed in DoorSession.ndefText. The NdefTextClearer gets the
        // same key, whatever it is.
        if (giveLink != null) DoorSession.ndefText = giveLink
        NdefTextClearer(giveLink)
    }

    // Closes the open thing first. With nothing open, it leaves the section by dropping the last
    // trail entry. For ["inicio","cosas"] that gives ["inicio"]; for ["inicio"] the list would be
    // empty, so it falls back to ["inicio"].
    TextButton(onClick = { if (open.value != null) open.value = null else { tab.value = ""; trail.value = trail.value.dropLast(1).ifEmpty { listOf("inicio") } } }) {
        Text("Regresar", color = CiGo.primary)
    }
    if (note.value.isNotBlank()) Text(note.value, color = CiGo.onSurface)
    // Caps the height at the screen height, so verticalScroll always has a bounded size to scroll
    // within.
    Column(Modifier.fillMaxWidth().heightIn(max = LocalConfiguration.current.screenHeightDp.dp).verticalScroll(scroll)) {
        val offered = activity.offeredThing
        if (tab.value == "barter" && offered != null) {
            Text("Te ofrecen", style = MaterialTheme.typography.titleMedium, color = CiGo.onSurface)
            Text(offered.name, style = MaterialTheme.typography.headlineSmall, color = CiGo.onSurface)
            if (offered.detail.isNotBlank()) Text(offered.detail, color = CiGo.onSurfaceVariant)
            Text("${offered.status} · ${offered.hechos.size} hecho(s)", color = CiGo.onSurfaceVariant)
            // Event times are epoch seconds shown as UTC ISO instants.
            offered.hechos.forEach { Text("${Instant.ofEpochSecond(it.at)} · ${it.status} ${it.note}", color = CiGo.onSurfaceVariant) }
            // Takes the thing in and saves it, clears the offer, leaves the barter tab and opens
            // the received thing in one tap.
            Button(onClick = { rows.value = takeThing(file, offered); activity.offeredThing = null; tab.value = ""; open.value = offered.id },
                modifier = Modifier.fillMaxWidth()) { Text("Recibir") }
            // Declining just drops the offer, and nothing is written to the file.
            TextButton(onClick = { activity.offeredThing = null; tab.value = "" }) { Text("No, gracias") }
            return@Column
        }
        if (shown != null) {
            Text(shown.name, style = MaterialTheme.typography.headlineSmall, color = CiGo.onSurface)
            if (shown.detail.isNotBlank()) Text(shown.detail, color = CiGo.onSurfaceVariant)
            Text(shown.status, color = CiGo.primary)
            val shop = File(activity.filesDir, "tienda/${shown.id}.json")
            (shown.hechos + shopHechos(shop)).sortedBy { it.at }.forEach {
                Text("${Instant.ofEpochSecond(it.at)} · ${it.status}${if (it.note.isBlank()) "" else " · ${it.note}"}${if (it.who.isBlank()) "" else " · ${it.who}"}", color = CiGo.onSurfaceVariant)
            }
            // The EPC/receipt line appears when at least one of the two values is non-blank.
            thingTrail(shop).let { (epc, hash) -> if (epc.isNotBlank() || hash.isNotBlank()) Text("EPC $epc · recibo $hash", color = CiGo.onSurfaceVariant) }
            Button(onClick = { clip.setText(AnnotatedString(shown.receipt())) }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.copiarRecibo)
            // Choosing a status only marks it with ●. Nothing is recorded until Anotar.
            listOf("Conmigo", "En servicio", "Entregada", "Devuelta").forEach { s ->
                TextButton(onClick = { status.value = s }) { Text(if (status.value == s) "● $s" else s, color = CiGo.primary) }
            }
            OutlinedTextField(what.value, { what.value = it }, Modifier.fillMaxWidth(), label = PapelesLabels.queCambio)
            OutlinedTextField(who.value, { who.value = it }, Modifier.fillMaxWidth(), label = PapelesLabels.quienRecibe)
            // Records an event with the chosen status and, through withHecho, possibly a new
            // owner. Only the what field is cleared afterwards, so who and status carry over to
            // the next event.
            Button(onClick = {
                val hecho = Hecho(Instant.now().epochSecond, status.value, what.value.trim(), who.value.trim(), "")
                keep(rows.value.map { if (it.id == shown.id) withHecho(it, hecho) else it })
                what.value = ""
            }, modifier = Modifier.fillMaxWidth()) { Text("Anotar") }
            // Flipping giving restarts the NFC effect in the other mode and shows or hides the
            // link and QR.
            OutlinedButton(onClick = { giving.value = !giving.value }, modifier = Modifier.fillMaxWidth()) { Text(if (giving.value) "Dejar de dar" else "Dar por link, QR o toque") }
            if (giveLink != null) {
                // When qrBitmapOrNull gives null, no QR is shown, but the copy button still is.
                qrBitmapOrNull(giveLink)?.let { Image(it.asImageBitmap(), shown.name, Modifier.fillMaxWidth()) }
                Button(onClick = { clip.setText(AnnotatedString(giveLink)) }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.copiar)
            }
            return@Column
        }
        Text("Cosas", style = MaterialTheme.typography.headlineSmall, color = CiGo.onSurface)
        if (adding.value) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Qué es") })
            OutlinedTextField(detail.value, { detail.value = it }, Modifier.fillMaxWidth(), label = { Text("Detalle") })
            // A new thing gets a random UUID, the user as owner, and a first event "Conmigo" /
            // "Alta" with the same timestamp. The button stays disabled while the name is blank.
            Button(onClick = {
                val now = Instant.now().epochSecond
                keep(rows.value + Cosa(UUID.randomUUID().toString(), name.value.trim(), detail.value.trim(), me, "", now,
                    hechos = listOf(Hecho(now, "Conmigo", "Alta", me, ""))))
                name.value = ""; detail.value = ""; adding.value = false
            }, enabled = name.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Guardar cosa") }
        } else {
            Button(onClick = { adding.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Agregar una cosa") }
        }
        OutlinedTextField(link.value, { link.value = it }, Modifier.fillMaxWidth(), label = { Text("Link cigo:cosa:") })
        // A valid link clears both the field and any earlier note. The thing then waits in the
        // barter tab.
        OutlinedButton(onClick = { if (offerThing(activity, link.value)) { link.value = ""; note.value = "" } else note.value = "Ese link no es una cosa." },
            enabled = link.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Recibir por link") }
        OutlinedButton(onClick = { scan.launch(ScanOptions().setCaptureActivity(ScanActivity::class.java).setBeepEnabled(false)) },
            modifier = Modifier.fillMaxWidth()) { Text("Escanear QR") }
        // Tapping a row opens it, turns off giving so the NFC reader goes back to reading offers,
        // and loads that thing's status.
        rows.value.forEach { c ->
            TextButton(onClick = { open.value = c.id; giving.value = false; status.value = c.status }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth()) {
                    Text(c.name, color = CiGo.onSurface)
                    Text("${c.status} · ${c.hechos.size} hecho(s)", style = MaterialTheme.typography.bodySmall, color = CiGo.onSurfaceVariant)
                }
            }
        }
    }
}
