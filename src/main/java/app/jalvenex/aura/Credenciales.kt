/*
 * The credentials section ("creds"): the wallet's credentials as cards with their actions, the
 * scan and paste dispatcher of incoming text, and the alta, entrega and historial tabs.
 */
package app.jalvenex.aura

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import app.jalvenex.aura.bridge.parseAuraLink
import app.jalvenex.aura.protocol.peekJwt
import app.jalvenex.aura.protocol.shareMessage
import app.jalvenex.aura.vault.StoredCredential
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Un reto de verificación por contestar: (reto, puesto, dirección de regreso). */
internal data class RetoPendiente(val reto: String, val place: String, val back: String)

/**
 * Lee un texto que llegó por escaneo o pegado y lo lleva a quien lo atiende. Corre fuera del hilo
 * principal; [ui] hace en el hilo principal lo que cambia la pantalla. Devuelve el aviso.
 */
internal fun dispatchIncoming(
    activity: MainActivity,
    raw: String,
    ui: (() -> Unit) -> Unit,
    onRequest: (String, String) -> Unit,
    onReto: (RetoPendiente) -> Unit,
    route: (String) -> Unit,
    miReto: String,
): String {
    /**
     * Tries the recognisers in a fixed order, and the first match wins: request, reto, shared
     * proof, seat piece, thing link, Aura link, credential, contact. Anything left throws, and the
     * caller's work turns that into the notice text.
     */
    val v = raw.trim()
    /**
     * Screen changes go through ui because this function runs on an IO thread. The return value
     * becomes the notice.
     */
    parseRequest(v)?.let { (did, schema) -> ui { onRequest(did, schema) }; return "Solicitud de ${schemaTitle(schema)} para ${shortDid(did)}" }
    /**
     * replyReturn reads the return address from the same text, so the pending reto remembers where
     * its answer goes.
     */
    parseReto(v)?.let { (reto, place) -> ui { onReto(RetoPendiente(reto, place, replyReturn(v))) }; return "Reto de $place: elige qué credencial presentar" }
    /**
     * The proof is checked against this screen's own challenge, the one in its cigo:reto QR. The
     * check result and the shown fields are joined, with blank parts dropped.
     */
    parseShareQr(v)?.let { proof ->
        val r = activity.runAction("vc.checkShare", JSONObject().put("credHash", proof.credHash)
            .put("signature", proof.signature).put("challenge", "0x$miReto"))
        val shown = proof.fields.entries.joinToString("\n") { "${claimLabel(it.key)}: ${it.value}" }
        return listOf(r.optString("text"), shown).filter { it.isNotBlank() }.joinToString("\n")
    }
    /**
     * The piece is saved here on the IO thread. Only the move to the votos section goes to the UI
     * thread.
     */
    if (v.startsWith("jalvenex:cigo:entrega:")) { guardarPieza(activity, v); ui { route("votos") }; return "Pieza de asiento guardada" }
    /**
     * cosaFromLink is used only as a test here. offerThing parses the link again on the UI thread.
     */
    if (cosaFromLink(v) != null) { ui { offerThing(activity, v) }; return "Una cosa: la ves en Cosas" }
    /**
     * An exception from parseAuraLink counts as no match, so the next recogniser is tried.
     */
    if (runCatching { parseAuraLink(v) }.getOrNull() != null) { ui { activity.readLink(v) }; return "Enlace abierto" }
    /**
     * If resolveClaim fails the text is not taken as a credential, but a failing vc.import still
     * throws to the caller.
     */
    val jwt = runCatching { resolveClaim(v) }.getOrNull()
    if (jwt != null) {
        val r = activity.runAction("vc.import", JSONObject().put("jwt", jwt))
        return "Credencial guardada: ${schemaTitle(r.optString("schemaKey"))}"
    }
    if (personaFrom(v) != null) { ui { route("agenda") }; return "Un contacto: ábrelo en Agenda" }
    throw IllegalArgumentException("No reconozco ese código")
}

/** La sección de credenciales con sus pestañas. */
@Composable
internal fun Creds(
    activity: MainActivity,
    trail: MutableState<List<String>>,
    tab: MutableState<String>,
    alta: MutableState<Int>,
    presentando: MutableState<Int>,
) {
    val scope = rememberCoroutineScope()
    val prefs = remember { activity.getSharedPreferences("cigo-creds", Context.MODE_PRIVATE) }
    val usos = remember { File(activity.filesDir, "usos.json") }
    val aviso = remember { mutableStateOf("") }
    val reto = remember { mutableStateOf<RetoPendiente?>(null) }
    // 16 random bytes written as 32 lowercase hex characters. The value is remembered, so the
    // challenge QR and vc.checkShare use the same one.
    val miReto = remember { java.security.SecureRandom().let { r -> ByteArray(16).also(r::nextBytes) }.joinToString("") { "%02x".format(it.toInt() and 0xff) } }
    val schema = remember { mutableStateOf("jalvenex:Member:v1") }
    val arrive = remember { mutableStateOf("") }
    val names = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val pegado = remember { mutableStateOf("") }
    val creds = activity.wallet.credentials
    // Runs again whenever the wallet's credential list changes, refreshing the arrived credential
    // and the name lookup.
    LaunchedEffect(creds) {
        updateArriveCredential(prefs, creds, arrive)
        loadCredentialNames(creds, activity, names)
    }
    // Adds the arrived hash to the "vistas" set. It builds a new set with + instead of changing
    // the set that SharedPreferences returned.
    LaunchedEffect(arrive.value) {
        if (arrive.value.isNotEmpty()) {
            val vistas = prefs.getStringSet("vistas", emptySet()).orEmpty() + arrive.value
            prefs.edit().putStringSet("vistas", vistas).apply()
        }
    }
    fun work(block: () -> String) = scope.work(aviso, block)
    // The route callback maps sections: "cosas" resets the trail to inicio and opens the cosas
    // tab, "web" goes through auraOpenWeb, and any other section, for example "votos", becomes
    // trail ["inicio","votos"] with an empty tab.
    fun leer(text: String) = work {
        dispatchIncoming(activity, text, { activity.runOnUiThread(it) },
            { did, s -> schema.value = s; activity.issueSubject = did; alta.value++ },
            { reto.value = it; presentando.value++ },
            { section -> when (section) {
                "cosas" -> { trail.value = listOf("inicio"); tab.value = "cosas" }
                "web" -> auraOpenWeb(1, trail, tab)
                else -> { trail.value = listOf("inicio", section); tab.value = "" }
            } }, miReto)
    }
    // A cancelled scan has null contents and is ignored.
    val scan = rememberLauncherForActivityResult(ScanContract()) { r -> r.contents?.let { leer(it) } }

    Text("Credenciales", style = MaterialTheme.typography.headlineSmall)
    Row {
        listOf("" to "Mías", "alta" to "Alta", "entrega" to "Entrega", "presentar" to "Presentar", "historial" to "Historial")
            .forEach { (t, title) -> TextButton(onClick = { tab.value = t }) { Text(title) } }
    }
    OutlinedTextField(pegado.value, { pegado.value = it }, Modifier.fillMaxWidth(), label = { Text("Pega un enlace o código") })
    Row {
        // The field is cleared right away, while leer keeps working in the background.
        Button(onClick = { leer(pegado.value); pegado.value = "" }) { Text("Leer") }
        TextButton(onClick = {
            scan.launch(ScanOptions().setCaptureActivity(ScanActivity::class.java).setPrompt("Escanea un código").setBeepEnabled(false))
        }) { Text("Escanear") }
    }
    if (aviso.value.isNotBlank()) Text(aviso.value)
    reto.value?.let { Text("Reto de ${it.place}: abre una credencial y contéstalo") }
    when (tab.value) {
        "alta" -> Alta(activity, schema, aviso)
        "entrega" -> {
            Text("Entrega", style = MaterialTheme.typography.titleMedium)
            // Shows the credential that just arrived or, failing that, the last one in the wallet.
            val nueva = creds.firstOrNull { it.credHash == arrive.value } ?: creds.lastOrNull()
            if (nueva == null) Text("Acerca tu teléfono al emisor para recibir una credencial.")
            else CredCard(nueva, names.value, nueva.credHash == arrive.value, 0L)
        }
        "presentar" -> PresentarTab(activity)
        "historial" -> Historial(activity, usos, aviso)
        else -> Lista(activity, creds, names.value, arrive.value, reto, usos, aviso, miReto)
    }
}

/**
 * Shows "Un momento…", runs block on the IO dispatcher and replaces the notice with its result.
 * Any Throwable becomes the humanError text instead of escaping the coroutine.
 */
private fun CoroutineScope.work(aviso: MutableState<String>, block: () -> String) = launch {
    aviso.value = "Un momento…"
    aviso.value = try {
        withContext(Dispatchers.IO) { block() }
    } catch (t: Throwable) {
        humanError(t)
    }
}

/** Una tarjeta: esquema, emisor, datos y vigencia, con el acabado de su esquema. */
@Composable
private fun CredCard(cred: StoredCredential, names: Map<String, String>, nueva: Boolean, chainUntil: Long, modifier: Modifier = Modifier) {
    val view = peekJwt(cred.jwt)
    // The card's colours come from its schema plus the optional ink and accent claims inside the
    // JWT.
    val finish = finishFor(cred.schemaKey, view.claims.optString("ink"), view.claims.optString("accent"))
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Brush.linearGradient(finish.ink)).padding(16.dp),
    ) {
        Text(schemaTitle(cred.schemaKey) + if (nueva) " · Nueva" else "", color = finish.foil, style = MaterialTheme.typography.titleMedium)
        // The deadline line is left out when there is no deadline or when vigenciaLine gives a
        // blank string.
        credentialDeadline(cred, chainUntil)?.let { vigenciaLine(cred.schemaKey, it) }?.takeIf { it.isNotBlank() }
            ?.let { Text(it, color = finish.wash) }
        Text(claimLines(view, names), color = finish.wash)
    }
}

/** Las credenciales del monedero, apiladas; la elegida se abre con sus acciones. */
@Composable
private fun Lista(
    activity: MainActivity,
    creds: List<StoredCredential>,
    names: Map<String, String>,
    arrive: String,
    reto: MutableState<RetoPendiente?>,
    usos: File,
    aviso: MutableState<String>,
    miReto: String,
) {
    val scope = rememberCoroutineScope()
    // -1 means no card is chosen. Tapping the chosen card again returns it to -1.
    val elegida = remember { mutableStateOf(-1) }
    val hasta = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val shifts = remember { mutableStateListOf<Animatable<Float, AnimationVector1D>>() }
    // Maps each credHash to its validUntil from vc.watch. A failure gives an empty map, and a
    // missing validUntil reads as 0.
    LaunchedEffect(creds) {
        hasta.value = withContext(Dispatchers.IO) {
            runCatching { activity.runAction("vc.watch").getJSONArray("rows") }.getOrNull()?.let { rows ->
                (0 until rows.length()).associate { rows.getJSONObject(it).let { r -> r.getString("credHash") to r.optLong("validUntil") } }
            }.orEmpty()
        }
    }
    val vencen = dueSoon(creds.mapNotNull { c ->
        credentialDeadline(c, hasta.value[c.credHash] ?: 0L)?.let { Vence(c.credHash, schemaTitle(c.schemaKey), it, c.schemaKey) }
    })
    vencen.forEach { Text("Atender: ${vigenciaLine(it.schema, it.until)}") }
    if (creds.isEmpty()) Text("Aún no tienes credenciales. Pega o escanea una.")
    // Las tarjetas se enciman; la elegida abre espacio y las de abajo bajan.
    val tops = IntArray(creds.size) { i -> i * 64 + if (elegida.value in 0 until i) 120 else 0 }
    LaunchedEffect(creds.size, elegida.value) {
        // Drops the animators of removed cards so index i still matches card i.
        while (shifts.size > creds.size) shifts.removeAt(shifts.lastIndex)
        animateCredentialShifts(tops, shifts)
    }
    // The box is as tall as the last top plus 170. With no cards that is -160 + 170 = 10 dp.
    Box(Modifier.fillMaxWidth().height(((tops.lastOrNull() ?: -160) + 170).dp)) {
        creds.forEachIndexed { i, c ->
            CredCard(c, names, c.credHash == arrive, hasta.value[c.credHash] ?: 0L,
                Modifier.offset(y = (shifts.getOrNull(i)?.value ?: tops[i].toFloat()).dp)
                    .clickable { elegida.value = if (elegida.value == i) -1 else i })
        }
    }
    // With no card chosen, the screen shows this device's own challenge as a QR instead of the
    // actions.
    val cred = creds.getOrNull(elegida.value) ?: run {
        Text("Para verificar a alguien, que conteste este reto:")
        QrImage("cigo:reto:$miReto")
        return
    }
    Acciones(activity, cred, reto, usos, aviso) { scope.work(aviso, it) }
}

@Composable
private fun QrImage(text: String) {
    qrBitmapOrNull(text)?.let { Image(it.asImageBitmap(), text, Modifier.size(220.dp)) }
}

/** Verificar, anclar, revocar, quitar y compartir una credencial. */
@Composable
private fun Acciones(
    activity: MainActivity,
    cred: StoredCredential,
    reto: MutableState<RetoPendiente?>,
    usos: File,
    aviso: MutableState<String>,
    work: (() -> String) -> Unit,
) {
    // Holds the pending action name and its quote until Confirmar. Being keyed on credHash, it
    // starts empty for each credential.
    val cuota = remember(cred.credHash) { mutableStateOf<Pair<String, JSONObject>?>(null) }
    val compartir = remember(cred.credHash) { mutableStateOf(false) }
    // Compares the last colon part of the issuer DID with the wallet address, ignoring case. For
    // example, an issuer ending in :0xAbC matches address 0xabc.
    val mio = cred.issuerDid.substringAfterLast(":").equals(activity.wallet.identity?.address, true)
    val view = peekJwt(cred.jwt)
    Row {
        TextButton(onClick = { work { formatVerify(activity.runAction("vc.verify", JSONObject().put("jwt", cred.jwt))) } }) { Text("Verificar") }
        TextButton(onClick = { compartir.value = !compartir.value }) { Text("Compartir") }
        TextButton(onClick = { work { activity.runAction("vc.remove", JSONObject().put("credHash", cred.credHash)); "Credencial quitada" } }) { Text("Quitar") }
    }
    Row {
        if (cred.anchorTx == null) TextButton(onClick = {
            work {
                val q = activity.runAction("vc.quoteAnchor", JSONObject().put("jwt", cred.jwt))
                // When the quote says the credential is already anchored, nothing is stored and no
                // Confirmar button appears.
                if (q.optBoolean("already")) "Ya está anclada" else { cuota.value = "vc.anchor" to q; feeText(q) }
            }
        }) { Text("Anclar") }
        // Revoking is offered only for credentials this wallet issued.
        if (mio) TextButton(onClick = {
            work { activity.runAction("vc.quoteRevoke", JSONObject().put("credHash", cred.credHash)).also { cuota.value = "vc.revoke" to it }.let(::feeText) }
        }) { Text("Revocar") }
    }
    // The quote is cleared before the action runs, so a second tap cannot send it twice. Both jwt
    // and credHash are sent for either action.
    cuota.value?.let { (action, _) ->
        Button(onClick = {
            cuota.value = null
            work {
                activity.runAction(action, JSONObject().put("jwt", cred.jwt).put("credHash", cred.credHash))
                if (action == "vc.anchor") "Credencial anclada" else "Credencial revocada"
            }
        }) { Text("Confirmar") }
    }
    usesFor(usos, cred.credHash).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    // The renewal link is offered for credentials issued by someone else that have a subject and a
    // non-blank deadline line. A missing deadline is passed on as 0.
    if (view.subjectDid.isNotBlank() && !mio) {
        vigenciaLine(cred.schemaKey, credentialDeadline(cred, 0L) ?: 0L).takeIf { it.isNotBlank() }?.let {
            Text("Pide la renovación con este enlace:")
            Text(renewLink(view.subjectDid, cred.schemaKey, view.claims.optString("fullName")))
        }
    }
    if (!compartir.value) return
    Text(shareLink(cred.jwt), style = MaterialTheme.typography.bodySmall)
    QrImage(credentialQrText(cred.credHash))
    val toggles = shareToggles(view.claims.keys().asSequence().toList())
    // Starts with the essential claims selected and resets when another credential is opened.
    val elegidos = remember(cred.credHash) { mutableStateOf(essentialShare(toggles)) }
    shareSections(toggles).forEach { (title, keys) ->
        Text(title, style = MaterialTheme.typography.titleSmall)
        keys.forEach { k ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(k in elegidos.value, { on -> elegidos.value = if (on) elegidos.value + k else elegidos.value - k })
                Text(claimLabel(k))
            }
        }
    }
    Text(sharedLine(elegidos.value.size))
    // The answer button is shown only while a reto is pending.
    val pendiente = reto.value ?: return
    val respuesta = remember(cred.credHash, pendiente) { mutableStateOf("") }
    Button(onClick = {
        work {
            // Signs the share message built from the 0x-prefixed challenge and the credential
            // hash. The verifier's vc.checkShare path expects that same 0x form.
            val sig = activity.runAction("sign.payload", JSONObject().put("message", shareMessage("0x${pendiente.reto}", cred.credHash)))
                .getString("signature")
            respuesta.value = presentResponse(cred.credHash, sig, disclosedKeys(elegidos.value, view.claims),
                view.claims.optString("fullName"), view.claims)
            // Each answer is logged with the place, issuer and number of shared claims, which the
            // Historial tab and usesFor read back.
            recordUse(usos, cred.credHash, pendiente.place, view.issuerDid, shared = elegidos.value.size)
            "Muestra esta respuesta a ${pendiente.place}"
        }
    }) { Text("Contestar el reto") }
    if (respuesta.value.isNotEmpty()) {
        QrImage(respuesta.value)
        Text(respuesta.value, style = MaterialTheme.typography.bodySmall)
        // The answer is URL-encoded as the respuesta parameter, joined with & when the return
        // address already has a query and with ? otherwise. The pending reto is cleared after
        // opening it.
        if (pendiente.back.isNotEmpty()) TextButton(onClick = {
            val sep = if ('?' in pendiente.back) '&' else '?'
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${pendiente.back}${sep}respuesta=${URLEncoder.encode(respuesta.value, "UTF-8")}")))
            reto.value = null
        }) { Text("Volver al sitio") }
    }
}

/** Alta: emitir una credencial a alguien o a uno mismo. */
@Composable
private fun Alta(activity: MainActivity, schema: MutableState<String>, aviso: MutableState<String>) {
    val scope = rememberCoroutineScope()
    val sujeto = remember { mutableStateOf("") }
    val paraMi = remember { mutableStateOf(false) }
    val datos = remember { mutableStateOf("") }
    val local = remember { mutableStateOf(false) }
    val preparada = remember { mutableStateOf<JSONObject?>(null) }
    // Runs whenever another screen sets activity.issueSubject, for example an incoming request, so
    // that subject fills the form.
    LaunchedEffect(activity.issueSubject) { resetIssueSubject(activity.issueSubject, activity, sujeto, paraMi) }
    val me = activity.wallet.identity
    Text("Alta", style = MaterialTheme.typography.titleMedium)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(paraMi.value, { paraMi.value = it })
        Text("Para mí")
    }
    if (!paraMi.value) OutlinedTextField(sujeto.value, { sujeto.value = it }, Modifier.fillMaxWidth(), label = { Text("did:jalvenex o dirección 0x") })
    OutlinedTextField(schema.value, { schema.value = it }, Modifier.fillMaxWidth(), label = { Text("Esquema") })
    OutlinedTextField(datos.value, { datos.value = it }, Modifier.fillMaxWidth(), label = { Text("Datos, uno por línea: clave=valor") }, minLines = 3)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(local.value, { local.value = it })
        Text("Emitir sin cotizar")
    }
    // Each line is split at its first '=' only. So "a=b=c" gives a → "b=c", lines without '=' or
    // with a blank key are dropped, and a repeated key keeps its last value. "Para mí" uses the
    // wallet address, or "" when there is no identity.
    fun payload(): JSONObject {
        val claims = JSONObject()
        datos.value.lines().map { it.split('=', limit = 2) }.filter { it.size == 2 && it[0].isNotBlank() }
            .forEach { claims.put(it[0].trim(), it[1].trim()) }
        val subject = if (paraMi.value) me?.address.orEmpty() else subjectAddress(sujeto.value)
        return JSONObject().put("schemaKey", schema.value.trim()).put("subject", subject).put("claims", claims)
            .put("label", schemaTitle(schema.value))
    }
    // With "Emitir sin cotizar" checked it issues directly. Otherwise it only stores the
    // vc.prepare quote and shows its fee.
    Button(onClick = {
        scope.work(aviso) {
            if (local.value) {
                val r = activity.runAction("vc.issueLocal", payload())
                "Credencial emitida" + r.optString("anchorError").takeIf { it.isNotBlank() }?.let { " sin anclar: $it" }.orEmpty()
            } else {
                val q = activity.runAction("vc.prepare", payload())
                preparada.value = q
                feeText(q)
            }
        }
    }) { Text(if (local.value) "Emitir" else "Cotizar") }
    preparada.value?.let { q ->
        Button(onClick = {
            preparada.value = null
            scope.work(aviso) {
                // Commits exactly what was quoted, using the quote's jwt, schemaKey, subject and
                // label, even if the form was edited afterwards.
                val r = activity.runAction("vc.commit", JSONObject().put("jwt", q.getString("jwt"))
                    .put("schemaKey", q.getString("schemaKey")).put("subject", q.getString("subject")).put("label", q.optString("label")))
                "Credencial emitida" + r.optString("anchorError").takeIf { it.isNotBlank() }?.let { " sin anclar: $it" }.orEmpty()
            }
        }) { Text("Emitir") }
    }
    if (me != null) {
        Text("Para pedir esta credencial, comparte:")
        Text(requestLink(me.did, schema.value.trim()), style = MaterialTheme.typography.bodySmall)
    }
}

/** El historial de presentaciones, por día y por ráfaga. */
@Composable
private fun Historial(activity: MainActivity, usos: File, aviso: MutableState<String>) {
    val vuelta = remember { mutableStateOf(0) }
    // Reloads from the file whenever vuelta is bumped after a removal.
    val rows = remember(vuelta.value) { loadHistory(usos) }
    val names = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    LaunchedEffect(rows) { loadHistoryNames(rows, activity, names) }
    if (rows.isEmpty()) Text("Aún no has presentado nada.")
    // Bursts are grouped by the day of their first row. Within a burst only the first row is
    // shown, followed by ×count.
    historyBursts(rows).groupBy { historyDayKey(it.first().raw) }.forEach { (_, bursts) ->
        Text(historyDayLabel(bursts.first().first().raw), style = MaterialTheme.typography.titleSmall)
        bursts.forEach { b ->
            val r = b.first()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${historyClock(r.raw)} · ${r.title} · ${r.place}" + if (b.size > 1) " ×${b.size}" else "")
                    if (r.attester.isNotBlank()) Text(identityLabel(r.attester, names.value), style = MaterialTheme.typography.bodySmall)
                    if (r.shared > 0) Text(sharedLine(r.shared), style = MaterialTheme.typography.bodySmall)
                }
                // Removes every row of the burst, not only the one displayed.
                TextButton(onClick = { dropHistory(usos, b.map { it.raw }); vuelta.value++ }) { Text("Quitar") }
            }
        }
    }
    if (rows.isNotEmpty()) TextButton(onClick = { clearHistory(usos); vuelta.value++; aviso.value = "Historial borrado" }) { Text("Borrar todo") }
}
