/*
 * The Agenda section: contacts kept in a file (loadContacts/saveContacts through
 * MainActivity.agendaKeep), added by address, link or QR (personaFrom) or by an NFC tap
 * (readHolder), each with its public card read by agendaLoadFicha; one's own card is shared as a
 * link, a QR and the NDEF text of the phone's tag (DoorSession.ndefText).
 */
package app.jalvenex.aura

import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.AnnotatedString
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The public card of a contact: web, mail and phone values become channels, the rest notes. */
fun fichaPublica(c: Contacto): FichaPublica {
    val canales = mutableListOf<Canal>()
    val notas = mutableListOf<Pair<String, String>>()
    for ((label, value) in c.fields) when {
        value.startsWith("https://") || value.startsWith("http://") -> canales += Canal(label, value, CanalTipo.WEB)
        Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(value) -> canales += Canal(label, "mailto:$value", CanalTipo.CORREO)
        // A phone value is an optional + followed by seven or more digits, spaces, parentheses or
        // hyphens. Only digits and + survive into the href, so "+52 (55) 1234-5678" becomes
        // "tel:+525512345678".
        Regex("\\+?[0-9 ()-]{7,}").matches(value) -> canales += Canal(label, "tel:${value.filter { it.isDigit() || it == '+' }}", CanalTipo.TELEFONO)
        else -> notas += label to value
    }
    // Channels keep the field order, and so do notes.
    return FichaPublica(canales, notas)
}

@Composable
fun Agenda(activity: MainActivity, trail: MutableState<List<String>>) {
    // Both the file and the initial rows are read once per composition of the screen. Later
    // changes reach rows only through agendaKeep or the remove button, and both of those save as
    // well.
    val file = remember { activity.contactsFile }
    val rows = remember { mutableStateOf(loadContacts(file)) }
    // Holds the address of the contact whose card is open. Blank means the list is shown.
    val ficha = remember { mutableStateOf("") }
    val leyendoFicha = remember { mutableStateOf(false) }
    // While true, the NFC reader effect below is active and the address field is shown.
    val writing = remember { mutableStateOf(false) }
    val editAddress = remember { mutableStateOf("") }
    // While true, the share effects below build the link and hand it to the NDEF tag.
    val sharing = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val shareText = remember { mutableStateOf("") }
    val clip = LocalClipboardManager.current
    // Null when there is no identity. Sharing then never produces a link or a QR.
    val me = activity.wallet.identity
    // Input that personaFrom cannot read leaves a note and saves nothing. Otherwise the contact
    // goes through the same keep step as an NFC read.
    fun add(text: String) {
        val c = personaFrom(text) ?: run { note.value = "No encontré una dirección en eso."; return }
        MainActivity.agendaKeep(file, rows, writing, editAddress, sharing, note, c, false)
    }
    // Contents are null when the scan is cancelled, so nothing is added in that case.
    val scan = rememberLauncherForActivityResult(ScanContract()) { r -> r.contents?.let(::add) }

    // Runs again on every change of ficha, including the change back to blank. agendaLoadFicha
    // receives all the state holders it may update.
    LaunchedEffect(ficha.value) { agendaLoadFicha(ficha, rows, leyendoFicha, activity, file, writing, editAddress, sharing, note) }
    // Al escribir, acercar otro teléfono lee su dirección.
    DisposableEffect(writing.value) {
        // Reader mode is enabled only while writing. With no adapter, or when not writing, the
        // effect returns a disposable that does nothing.
        val adapter = if (writing.value) NfcAdapter.getDefaultAdapter(activity) else null
        if (adapter == null) AgendaNoopDisposable() else {
            // A fresh 16-byte random challenge is drawn each time reader mode starts, and
            // readHolder uses it for every tag read in this session.
            val challenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // The tag callback hops to the UI thread before it touches any state. The read result
            // is captured first with runCatching, so a failing read becomes a note instead of a
            // crash.
            adapter.enableReaderMode(activity, { tag ->
                val read = runCatching { readHolder(tag, challenge) }
                activity.runOnUiThread {
                    read.onSuccess { address ->
                        val c = Contacto("Contacto", address)
                        // enrichContactOrKeep runs on its own thread, and its result is kept back
                        // on the UI thread. The plain "Contacto" record is passed to it with the
                        // read address.
                        Thread { val rich = enrichContactOrKeep(c, activity); activity.runOnUiThread {
                            MainActivity.agendaKeep(file, rows, writing, editAddress, sharing, note, rich, false) } }.start()
                    }.onFailure { note.value = it.message ?: "No se pudo leer." }
                }
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
            // Returned so that its cleanup runs when writing changes or the screen leaves
            // composition.
            AgendaNfcDisposable(adapter, activity)
        }
    }
    // Al compartir, la ficha propia es el texto NDEF que el teléfono presenta.
    LaunchedEffect(sharing.value) {
        if (sharing.value && me != null) {
            // The published name is looked up off the main thread before the link is built.
            val name = withContext(Dispatchers.IO) { activity.publishedName(me.address, me.did) }
            shareText.value = personaLink(Contacto(name, me.address, me.did))
        }
    }
    // Keyed on both values, so the tag text is set again once the link arrives after sharing is
    // switched on. The text is set only when both are ready.
    DisposableEffect(sharing.value, shareText.value) {
        if (sharing.value && shareText.value.isNotBlank()) DoorSession.ndefText = shareText.value
        AgendaShareDisposable(shareText)
    }

    // Back closes an open card first. Only from the list does it pop the last entry of the trail.
    TextButton(onClick = { if (ficha.value.isNotBlank()) ficha.value = "" else trail.value = trail.value.dropLast(1) }) { Text("Regresar", color = CiGo.primary) }
    if (note.value.isNotBlank()) Text(note.value, color = CiGo.onSurface)
    // The match ignores case. If the address is no longer in rows, for example after removal, open
    // is null and the list is drawn instead.
    val open = rows.value.find { it.address.equals(ficha.value, true) }
    if (open != null) {
        Text(open.name, style = MaterialTheme.typography.headlineSmall, color = CiGo.onSurface)
        Text(open.address, style = MaterialTheme.typography.bodySmall, color = CiGo.onSurfaceVariant)
        if (leyendoFicha.value) Text("Leyendo su ficha pública…", color = CiGo.onSurfaceVariant)
        if (open.bio.isNotBlank()) Text(open.bio, color = CiGo.onSurface)
        val card = fichaPublica(open)
        card.canales.forEach { canal ->
            TextButton(onClick = { runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(canal.href))) } }) {
                Text("${canal.label}: ${canal.href.substringAfter(':').removePrefix("//")}", color = CiGo.primary)
            }
        }
        card.notas.forEach { (k, v) -> Text("$k: $v", color = CiGo.onSurfaceVariant) }
        Button(onClick = { clip.setText(AnnotatedString(personaLink(open))) }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.copiar)
        // Removes every row with this address, compared without case. It saves the file and then
        // closes the card.
        OutlinedButton(onClick = {
            rows.value = rows.value.filterNot { it.address.equals(open.address, true) }.also { saveContacts(file, it) }
            ficha.value = ""
        }, modifier = Modifier.fillMaxWidth()) { Text("Quitar de la agenda") }
        // Ends composition here so the list is not drawn under an open card.
        return
    }
    Text("Agenda", style = MaterialTheme.typography.headlineSmall, color = CiGo.onSurface)
    if (writing.value) {
        OutlinedTextField(editAddress.value, { editAddress.value = it }, Modifier.fillMaxWidth(), label = { Text("Dirección o link cigo:persona:") })
        Text("O acerca el otro teléfono.", color = CiGo.onSurfaceVariant)
        // Enabled only for non-blank text. The add step still rejects text that personaFrom cannot
        // read.
        Button(onClick = { add(editAddress.value) }, enabled = editAddress.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Guardar contacto") }
        OutlinedButton(onClick = { scan.launch(ScanOptions().setCaptureActivity(ScanActivity::class.java).setBeepEnabled(false)) }, modifier = Modifier.fillMaxWidth()) { Text("Escanear QR") }
        // Cancelling also clears the typed text. Leaving writing disables reader mode through the
        // effect's key.
        TextButton(onClick = { writing.value = false; editAddress.value = "" }) { Text("Cancelar") }
    } else {
        // Starting to add turns sharing off, so the phone is never reading tags and sharing its
        // card at the same time.
        Button(onClick = { writing.value = true; sharing.value = false }, modifier = Modifier.fillMaxWidth()) { Text("Agregar contacto") }
        OutlinedButton(onClick = { sharing.value = !sharing.value }, modifier = Modifier.fillMaxWidth()) {
            Text(if (sharing.value) "Dejar de compartir mi ficha" else "Compartir mi ficha")
        }
    }
    // Shown only once the link has been built. When qrBitmapOrNull returns null, only the hint and
    // the copy button appear.
    if (sharing.value && shareText.value.isNotBlank()) {
        qrBitmapOrNull(shareText.value)?.let { Image(it.asImageBitmap(), "Mi ficha", Modifier.fillMaxWidth()) }
        Text("Acerca otro teléfono o deja que escanee el código.", color = CiGo.onSurfaceVariant)
        TextButton(onClick = { clip.setText(AnnotatedString(shareText.value)) }) { Text("Copiar link", color = CiGo.primary) }
    }
    rows.value.forEach { c ->
        TextButton(onClick = { ficha.value = c.address; note.value = "" }, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth()) {
                Text(c.name, color = CiGo.onSurface)
                Text(c.address, style = MaterialTheme.typography.bodySmall, color = CiGo.onSurfaceVariant)
            }
        }
    }
}
