/*
 * The Llaves section: LlavesScreen joined to the vault and the chain. The official key is opened
 * with openOfficialKey and kept in VaultSecrets.officialKey; the possession credential binds the
 * key's seat (seatPlan + bindCall by "wallet.send") and is issued with "vc.issueLocal"; the public
 * site is the "Perfil" service of the DID ("did.setService"), read back by parseProfile.
 */
package app.jalvenex.aura

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.jalvenex.aura.protocol.bindCall
import app.jalvenex.aura.protocol.certFace
import app.jalvenex.aura.protocol.openOfficialKey
import app.jalvenex.aura.protocol.releaseCall
import app.jalvenex.aura.protocol.releaseStatement
import app.jalvenex.aura.protocol.seatPlan
import app.jalvenex.aura.protocol.signOfficial
import app.jalvenex.aura.protocol.signPossession
import app.jalvenex.aura.vault.OfficialKey
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The possession statement signPossession accepts: mark, identity, fingerprint, kind, serial and time. */
fun possessionStatement(did: String, key: OfficialKey): String =
    listOf("jalvenex:key:v1", did, key.fingerprint, key.kind, key.serial, Instant.now().epochSecond.toString()).joinToString("\n")

/** Seats the key in this identity and saves its possession credential. Blocking. */
fun keyCredential(activity: MainActivity, key: OfficialKey): JSONObject {
    // The identity is required before anything is signed or sent.
    val me = activity.wallet.identity ?: error("No hay identidad.")
    // The statement includes the current epoch second, so each call signs a new statement.
    val statement = possessionStatement(me.did, key)
    val signature = signPossession(key, me.did, statement)
    // The seat transaction is sent before the credential is issued, so if issuing throws, the seat
    // is already bound.
    val seat = activity.runAction("wallet.send", JSONObject().put("to", KEY_SEAT).put("data", bindCall(seatPlan(key, statement, signature))))
    // The claims carry the certificate PEM, the statement and its signature, so the credential
    // holds the proof of possession itself.
    val claims = JSONObject().put("fingerprint", key.fingerprint).put("kind", key.kind).put("subject", key.subject)
        .put("serial", key.serial).put("certificate", key.certificatePem).put("statement", statement).put("signature", signature)
    // The seat's txHash is added to the issued credential's result, or an empty string if the send
    // result had none.
    return activity.runAction("vc.issueLocal", JSONObject().put("schemaKey", "jalvenex:KeyPossession:v1").put("credentialType", "KeyPossession")
        .put("subject", me.address).put("claims", claims).put("label", key.kind)).put("seatTx", seat.optString("txHash"))
}

/** Frees the key's seat. Blocking. */
fun releaseSeat(activity: MainActivity, key: OfficialKey): String {
    val me = activity.wallet.identity ?: error("No hay identidad.")
    // Release signs its own statement with signOfficial over the UTF-8 bytes instead of
    // signPossession.
    val statement = releaseStatement(me.did, key.fingerprint)
    val plan = seatPlan(key, statement, signOfficial(key.pkcs8, statement.toByteArray(Charsets.UTF_8)))
    // getString throws if the send result has no txHash.
    return activity.runAction("wallet.send", JSONObject().put("to", KEY_SEAT).put("data", releaseCall(plan))).getString("txHash")
}

/** The human data of the certificate's face that the public site shows. */
internal fun faceFields(key: OfficialKey): List<FaceField> {
    val face = certFace(key.subject, key.notAfter)
    // Blank fields are dropped; only Vigencia is marked wide.
    return listOf(FaceField("RFC", face.rfc), FaceField("CURP", face.curp), FaceField("Vigencia", face.untilLabel, wide = true))
        .filter { it.value.isNotBlank() }
}

/** Publishes the public site: the "Perfil" service with the certificate's name and data. Blocking. */
fun publishSite(activity: MainActivity, key: OfficialKey): String {
    val face = certFace(key.subject, key.notAfter)
    val links = JSONArray()
    // Each face field becomes a "dato" link whose slot is the lowercased label, for example "RFC"
    // becomes "rfc", with the value as href.
    faceFields(key).forEach { links.put(JSONObject().put("type", "dato").put("slot", it.label.lowercase()).put("label", it.label).put("href", it.value)) }
    // The bio reads "vigente" or "vencida" from face.current.
    val page = JSONObject().put("title", face.name).put("bio", "${key.kind} · ${if (face.current) "vigente" else "vencida"}").put("links", links)
    // The transaction id is read from "tx", not "txHash", and getString throws if it is missing.
    return activity.runAction("did.setService", JSONObject().put("type", "Perfil").put("serviceEndpoint", page).put("name", face.name)).getString("tx")
}

/** Reads a "Perfil" page back. */
fun parseProfile(page: JSONObject): ParsedProfile {
    // A page without links gives an empty list, and entries that are not objects are skipped.
    val rows = page.optJSONArray("links") ?: JSONArray()
    val links = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.map {
        // href is passed twice, once for each of the two last fields of ProfileLinkEdit.
        ProfileLinkEdit("Perfil", it.optString("type"), it.optString("slot"), it.optString("label"), it.optString("href"), it.optString("href"))
    }
    return ParsedProfile(page.optString("title"), page.optString("bio"), page, links)
}

@Composable
fun Llaves(activity: MainActivity, trail: MutableState<List<String>>) {
    // cer and pkey hold a picked file's name and bytes until onSave uses them.
    val cer = remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    val pkey = remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val signature = remember { mutableStateOf("") }
    // version goes up after every job, whether it succeeded or failed, and is passed to
    // LlavesScreen.
    val version = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    // The key is read from the vault's secrets on each recomposition and is null when there is
    // none.
    val key = activity.secrets?.officialKey
    // work sets busy, clears the note and runs the job on the IO dispatcher. The note then shows
    // done, or the exception's message, or "No se pudo." when the message is null.
    fun work(done: String, job: () -> Unit) {
        busy.value = true
        note.value = ""
        scope.launch {
            note.value = runCatching { withContext(Dispatchers.IO) { job() }; done }.getOrElse { it.message ?: "No se pudo." }
            version.intValue++
            busy.value = false
        }
    }
    // The name falls back to "archivo", and a stream that cannot be opened gives empty bytes. The
    // whole file is read into memory.
    fun read(uri: Uri): Pair<String, ByteArray> =
        (uri.lastPathSegment ?: "archivo") to (activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0))
    // A cancelled pick returns a null uri and leaves the previous choice.
    val pickCer = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { cer.value = read(it) } }
    val pickKey = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { pkey.value = read(it) } }
    // The key captured at composition is used; without a key or a uri nothing happens.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val k = key ?: return@rememberLauncherForActivityResult
        uri ?: return@rememberLauncherForActivityResult
        // The picked file is signed, kept in papersFile, and its signature is shown.
        work("Firmado y anclado. Queda en Papeles.") {
            val (name, bytes) = read(uri)
            val paper = signPaper(activity, k, name, bytes, activity.contentResolver.getType(uri).orEmpty())
            keepPaper(activity.papersFile, paper)
            signature.value = paper.signature
        }
    }
    // The screen is given the full screen height in dp.
    LlavesScreen(
        modifier = Modifier.height(LocalConfiguration.current.screenHeightDp.dp),
        key = key, cerName = cer.value?.first.orEmpty(), keyName = pkey.value?.first.orEmpty(),
        busy = busy.value, note = note.value, signature = signature.value,
        onPickCer = { pickCer.launch("*/*") }, onPickKey = { pickKey.launch("*/*") }, onPickFile = { pickFile.launch("*/*") },
        onSave = { kind, password ->
            val c = cer.value?.second ?: ByteArray(0)
            val k = pkey.value?.second ?: ByteArray(0)
            work("La llave quedó en la bóveda.") { activity.keepOfficialKey(openOfficialKey(c, k, password, kind)) }
        },
        onSignText = { text -> key?.let { k -> work("Texto firmado.") { signature.value = signOfficial(k.pkcs8, text.toByteArray(Charsets.UTF_8)) } } },
        onRemove = { work("La llave salió de la bóveda.") { activity.keepOfficialKey(null); cer.value = null; pkey.value = null } },
        onCopy = { clip.setText(AnnotatedString(it)) },
        onCredential = { key?.let { k -> work("Credencial guardada y asiento ligado a tu identidad.") { keyCredential(activity, k) } } },
        onSite = { key?.let { k -> work("Sitio público activado.") { publishSite(activity, k) } } },
        onRelease = { key?.let { k -> work("Asiento revocado.") { releaseSeat(activity, k) } } },
        onBack = { trail.value = trail.value.dropLast(1) },
        rpcUrl = activity.wallet.settings.rpcUrl,
        me = activity.wallet.identity?.address.orEmpty(),
        version = version.intValue,
    )
}
