/*
 * The creds section's "presentar" tab: choose which presentable credential the NFC card
 * (DoorService) answers with and which keys it reveals, follow the tap through DoorSession's
 * callbacks, present over Bluetooth (AcercarCredencial) and check another phone held to this one
 * (readPeer in reader mode). The screen's brightness is raised while the tab shows.
 */
package app.jalvenex.aura

import android.nfc.NfcAdapter
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import app.jalvenex.aura.protocol.peekJwt
import app.jalvenex.aura.protocol.verifyJwt
import java.io.File
import java.security.SecureRandom
import org.json.JSONObject
import org.web3j.utils.Numeric

@Composable
fun PresentarTab(activity: MainActivity) {
    val usos = File(activity.filesDir, "usos.json")
    var estado by remember { mutableStateOf("Acerca este teléfono al lector.") }
    var elegida by remember { mutableStateOf(DoorSession.chosenHash) }
    var leyendo by remember { mutableStateOf(false) }
    var revision by remember { mutableStateOf("") }

    DisposableEffect(Unit) {
        DoorSession.onProgress = { n, total -> estado = "Enviando $n de $total bytes…" }
        DoorSession.onCut = { estado = "Se cortó. Acerca el teléfono otra vez." }
        DoorSession.onUse = { estado = "Listo: el lector la recibió." }
        onDispose { DoorSession.onProgress = null; DoorSession.onCut = null; DoorSession.onUse = null }
    }
    DisposableEffect(Unit) {
        val window = activity.window
        val anterior = window.attributes.screenBrightness
        window.attributes = window.attributes.also { it.screenBrightness = 1f }
        BrilloPresentacionDisposable(window, anterior)
    }

    val pases = presentable(activity.wallet.credentials)
    val armada = remember(elegida, activity.wallet.credentials) { doorCredential(activity.wallet.credentials) }
    if (pases.isEmpty()) Text("No tienes credenciales para presentar.")
    pases.forEach { c ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = c.credHash.equals(armada?.credHash, true), onClick = {
                DoorSession.choose(c.credHash); elegida = c.credHash; activity.armDoor()
            })
            Text(presentLabel(c).ifBlank { presentTitle(c.schemaKey) })
        }
    }
    if (armada != null) {
        val claves = remember(armada.credHash) { peekJwt(armada.jwt).claims.keys().asSequence().toList() }
        var mostradas by remember(armada.credHash) { mutableStateOf(DoorSession.showKeys.orEmpty()) }
        Text("Qué se muestra al lector")
        claves.forEach { k ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = k in mostradas, onCheckedChange = { on ->
                    mostradas = if (on) mostradas + k else mostradas - k
                    DoorSession.reveal(mostradas)
                })
                Text(claimLabel(k))
            }
        }
    }
    Text(estado)
    AcercarCredencial { place, hash, attester, schema, n ->
        recordUse(usos, hash, place, attester, presentTitle(schema), n)
    }

    TextButton(onClick = { leyendo = !leyendo; revision = "" }) {
        Text(if (leyendo) "Dejar de leer" else "Revisar otro teléfono")
    }
    if (leyendo) {
        DisposableEffect(Unit) {
            val adapter = NfcAdapter.getDefaultAdapter(activity)
            if (adapter == null) revision = "Este teléfono no tiene NFC."
            else {
                revision = "Acerca el otro teléfono por la parte de atrás."
                adapter.enableReaderMode(activity, { tag ->
                    revision = runCatching { revisarOtro(activity, tag) }.getOrElse { it.message ?: "No se pudo leer." }
                }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
            }
            NfcReaderDisposer(adapter, activity)
        }
    }
    if (revision.isNotBlank()) Text(revision)
}

/** Reads the other phone's presentation and checks its signature and status on the chain. */
internal fun revisarOtro(activity: MainActivity, tag: android.nfc.Tag): String {
    val reto = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val otro = readPeer(tag, reto)
    val check = activity.runAction("vc.checkShare", JSONObject().put("credHash", otro.credHash)
        .put("signature", otro.signature).put("challenge", Numeric.toHexString(reto)))
    val vista = if (otro.jwt.isBlank()) null else verifyJwt(otro.jwt)
    val claims = vista?.takeIf { it.valid }?.let { v ->
        val shown = JSONObject(); otro.show?.forEach { k -> v.claims.opt(k)?.let { shown.put(k, it) } }
        claimLines(v.copy(claims = shown))
    }.orEmpty()
    return listOf(schemaTitle(vista?.schemaKey.orEmpty()), check.optString("text"), claims).filter { it.isNotBlank() }.joinToString("\n")
}
