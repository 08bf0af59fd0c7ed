/*
 * Papeles: documents signed with the official key. Signing puts the file's hash in a
 * documentStatement, signs it with the key and anchors it with "wallet.send" (the statement as
 * calldata); checking runs "doc.verify" on every signature and shows the result as a DocCheck.
 * Its labels are the lambdas of PapelesLabels.
 */
package app.jalvenex.aura

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.jalvenex.aura.protocol.documentStatement
import app.jalvenex.aura.protocol.signOfficial
import app.jalvenex.aura.vault.OfficialKey
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.utils.Numeric

/** The small gold chip of a paper document. */
@Composable
fun GoldChip() {
    Box(Modifier.size(22.dp, 16.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFFD4AF37)))
}

fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Signs [bytes] (or, with [prior], co-signs that paper) with [key] and anchors the statement on chain. Blocking. */
fun signPaper(activity: MainActivity, key: OfficialKey, name: String, bytes: ByteArray, mime: String, prior: Papel? = null): Papel {
    val sha = prior?.sha256 ?: sha256Hex(bytes)
    val title = prior?.name ?: name
    val message = documentStatement(title, sha, key.fingerprint, "rsa-sha256")
    val signature = signOfficial(key.pkcs8, message.toByteArray(Charsets.UTF_8))
    val me = activity.wallet.identity?.address.orEmpty()
    val tx = activity.runAction("wallet.send", JSONObject().put("to", me)
        .put("data", Numeric.toHexString(message.toByteArray(Charsets.UTF_8)))).getString("txHash")
    val at = System.currentTimeMillis() / 1000
    val firma = Firma(message, signature, "rsa-sha256", tx, key.fingerprint, "jalvenex:${key.kind}:v1", key.certificatePem, me, at)
    return prior?.copy(firmas = prior.todas() + firma) ?: Papel(title, sha, firma.credential, firma.schema, message, signature, tx, at,
        bytes.size.toLong(), mime, scheme = firma.scheme, certificate = firma.certificate, holder = me, firmas = listOf(firma))
}

/** "doc.verify" for every signature of [paper]; with [file] its hash is compared too. Blocking. */
fun checkPaper(activity: MainActivity, paper: Papel, file: ByteArray?): List<JSONObject> = paper.todas().map { f ->
    activity.runAction("doc.verify", JSONObject().put("kind", "documento").put("message", f.message).put("signature", f.signature)
        .put("scheme", f.scheme).put("sha256", paper.sha256).put("credential", f.jwt.ifBlank { f.credential })
        .put("certificate", f.certificate).put("holder", f.holder).put("schema", f.schema).put("tx", f.tx)
        .put("fileChecked", file != null).put("fileHash", file?.let(::sha256Hex).orEmpty()))
}

/** The check as shown: the paper, what the file said, and one part per signature. */
fun docCheckOf(paper: Papel, results: List<JSONObject>): DocCheck {
    val first = results.firstOrNull() ?: JSONObject()
    val compared = first.optBoolean("fileChecked")
    val matches = results.all { it.optBoolean("fileMatch") }
    val file = when {
        !compared -> "Sin comparar"
        matches -> "Coincide"
        else -> "No coincide: el archivo cambió"
    }
    val ok = (!compared || matches) && results.isNotEmpty() && results.all { it.optBoolean("signatureOk") && it.optBoolean("messageOk") && it.optBoolean("anchorOk") }
    val claims = first.optJSONObject("claims") ?: JSONObject()
    return DocCheck(
        title = if (ok) "Documento firmado y anclado" else "El documento no se sostiene",
        rows = listOf("Nombre" to paper.name, "Huella" to paper.sha256, "Archivo" to file),
        claims = claims.keys().asSequence().map { it to claims.optString(it) }.toList(),
        photo = "",
        schema = first.optString("schemaKey"),
        more = results.mapIndexed { i, r ->
            DocPart("Firma ${i + 1}", r.optString("schemaKey"), listOf(
                "Firma" to if (r.optBoolean("signatureOk")) "Válida" else r.optString("jwtError").ifBlank { "No válida" },
                "Ancla" to if (r.optBoolean("anchorOk")) "Bloque ${r.optLong("block")}" else r.optString("anchorError"),
            ))
        },
    )
}

internal fun keepPaper(file: File, paper: Papel) {
    val rows = papersIndex(file)
    val out = JSONArray()
    for (i in 0 until rows.length()) rows.optJSONObject(i)?.takeIf { it.optString("sha256") != paper.sha256 }?.let(out::put)
    writePapers(file, out.put(paperRecord(paper)))
}

private fun dropPaper(file: File, paper: Papel) {
    val rows = papersIndex(file)
    val out = JSONArray()
    for (i in 0 until rows.length()) rows.optJSONObject(i)?.takeIf { it.optString("sha256") != paper.sha256 }?.let(out::put)
    writePapers(file, out)
}

/** A paper read from a shared proof (the JSON that "Enviar" sends). */
private fun paperOfProof(proof: JSONObject): Papel? {
    val firmas = firmasOfProof(proof).ifEmpty { return null }
    val f = firmas.first()
    return Papel(proof.optString("name").ifBlank { "Archivo" }, proof.optString("sha256"), f.credential, f.schema, f.message,
        f.signature, f.tx, f.at, proof.optLong("size"), proof.optString("mime"), scheme = f.scheme, certificate = f.certificate,
        holder = f.holder, firmas = firmas).takeIf { it.sha256.isNotBlank() }
}

private fun readUri(activity: MainActivity, uri: Uri): ByteArray =
    activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("No pude leer el archivo.")

@Composable
fun Papeles(activity: MainActivity, trail: MutableState<List<String>>) {
    val file = remember { activity.papersFile }
    val rows = remember { mutableStateOf(loadPapers(file)) }
    val open = remember { mutableStateOf<Papel?>(null) }
    val check = remember { mutableStateOf<DocCheck?>(null) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val big = remember { mutableStateOf<Bitmap?>(null) }
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    val key = activity.secrets?.officialKey
    fun work(job: () -> Unit) {
        busy.value = true
        note.value = ""
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { job() } }.onFailure { note.value = it.message ?: "No se pudo." }
            rows.value = loadPapers(file)
            busy.value = false
        }
    }
    fun sign(name: String, bytes: ByteArray, mime: String, prior: Papel?) {
        val k = key ?: run { note.value = "Guarda tu FIEL en Llaves para firmar."; return }
        work { signPaper(activity, k, name, bytes, mime, prior).also { keepPaper(file, it); open.value = it } }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { sign(it.lastPathSegment ?: "Archivo", readUri(activity, it), activity.contentResolver.getType(it).orEmpty(), null) }
    }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        bmp?.let { sign("Foto", ByteArrayOutputStream().also { o -> it.compress(Bitmap.CompressFormat.JPEG, 92, o) }.toByteArray(), "image/jpeg", null) }
    }
    val compare = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val p = open.value ?: return@rememberLauncherForActivityResult
        val bytes = uri?.let { readUri(activity, it) }
        work { check.value = docCheckOf(p, checkPaper(activity, p, bytes)) }
    }
    val proof = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        val p = runCatching { paperOfProof(JSONObject(String(readUri(activity, uri), Charsets.UTF_8))) }.getOrNull()
        if (p == null) note.value = "Ese archivo no es una prueba de documento." else { open.value = p; check.value = null }
    }

    TextButton(onClick = { trail.value = trail.value.dropLast(1) }) { Text("Regresar", color = CiGo.primary) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        PapelesLabels.goldChip()
        Box(Modifier.padding(start = 8.dp))
        PapelesLabels.documentacion(this)
    }
    if (busy.value) Text("Firmando…", color = CiGo.onSurfaceVariant)
    if (note.value.isNotBlank()) Text(note.value, color = CiGo.onSurface)
    big.value?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth()); TextButton(onClick = { big.value = null }) { Text("Cerrar") } }
    val p = open.value
    if (p == null) {
        Button(onClick = { pick.launch("*/*") }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.elegirArchivo)
        Button(onClick = { photo.launch(null) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.tomarFoto)
        Button(onClick = { proof.launch("application/json") }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.abrir)
        rows.value.forEach { paper ->
            TextButton(onClick = { open.value = paper; check.value = null }) {
                Column {
                    Text(paper.name, color = CiGo.onSurface)
                    Text("${paper.todas().size} firma(s) · ${paper.sha256.take(12)}…", color = CiGo.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        return
    }
    TextButton(onClick = { open.value = null; check.value = null }) { Text("Todos los papeles", color = CiGo.primary) }
    Text(p.name, style = MaterialTheme.typography.titleMedium, color = CiGo.onSurface)
    Text("SHA-256 ${p.sha256}", style = MaterialTheme.typography.bodySmall, color = CiGo.onSurfaceVariant)
    p.todas().forEach { Text(signerOf(it.message).ifBlank { it.credential }.take(24) + " · " + it.tx.take(14), color = CiGo.onSurfaceVariant) }
    Button(onClick = { clip.setText(AnnotatedString(p.sha256)) }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.copiarHuella)
    Button(onClick = { clip.setText(AnnotatedString(p.receipt())) }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.copiarRecibo)
    Button(onClick = { big.value = qrBitmapOrNull(p.receipt()) }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.mostrarEnGrande)
    Button(onClick = { sign(p.name, ByteArray(0), p.mime, p) }, enabled = !busy.value && key != null &&
        p.todas().none { it.credential.equals(key.fingerprint, true) }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.firmarTambien)
    Button(onClick = { compare.launch("*/*") }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.comprobar)
    Button(onClick = {
        val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT, paperRecord(p).toString())
        activity.startActivity(Intent.createChooser(send, p.name))
    }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.enviar)
    if (rows.value.none { it.sha256 == p.sha256 }) {
        Button(onClick = { keepPaper(file, p); rows.value = loadPapers(file) }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.guardar)
    } else {
        OutlinedButton(onClick = { dropPaper(file, p); rows.value = loadPapers(file); open.value = null }, modifier = Modifier.fillMaxWidth(), content = PapelesLabels.quitarDeEsteTelefono)
    }
    check.value?.let { c ->
        Text(c.title, style = MaterialTheme.typography.titleMedium, color = CiGo.onSurface)
        (c.rows + c.claims).forEach { (k, v) -> Text("$k: $v", color = CiGo.onSurfaceVariant) }
        c.more.forEach { part ->
            Text(part.title, color = CiGo.primary)
            part.rows.forEach { (k, v) -> Text("$k: $v", color = CiGo.onSurfaceVariant) }
        }
    }
}
