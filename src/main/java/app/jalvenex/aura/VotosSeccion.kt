/*
 * The votes section ("votos"): the open calls the holder can see ("civic.list"), one call read and
 * voted ("civic.read", "civic.quoteCast", "civic.cast"), the opening of a new call ("civic.quote",
 * "civic.open") and the seat pieces scanned from a ceremony QR; plus the minute watch for new calls.
 */
package app.jalvenex.aura

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler
import app.jalvenex.aura.protocol.friendlyChain
import app.jalvenex.aura.protocol.readEntrega
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

internal fun receiptStore(c: Context) = ReceiptStore(File(c.filesDir, "recibos.json"))
internal fun ballotStore(c: Context) = BallotStore(File(c.filesDir, "boletas.json"))
internal fun pieceStore(c: Context) = PieceStore(File(c.filesDir, "piezas.json"))

/** Las convocatorias que ve esta cartera ("civic.list"). Bloquea: va fuera del hilo principal. */
internal fun convocatorias(activity: MainActivity): List<OpenCall> {
    val arr = activity.runAction("civic.list").optJSONArray("elections") ?: JSONArray()
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        OpenCall(
            id = o.optString("id"), title = o.optString("title"), detail = o.optString("detail"),
            board = o.optString("board"), place = o.optString("place"), org = o.optString("org"),
            node = o.optString("node"), schemaKey = o.optString("schemaKey"), caso = o.optString("caso", "general"),
            orden = o.optString("orden"), authority = o.optString("authority"), family = o.optInt("family"),
            secret = o.optBoolean("secret"), voted = o.optBoolean("voted"), voting = o.optBoolean("voting"),
            stage = o.optInt("stage", 2), opensAt = o.optLong("opensAt"), closesAt = o.optLong("closesAt"),
            resultSi = o.optInt("resultSi", -1), resultNo = o.optInt("resultNo", -1), txHash = o.optString("txHash"),
            opciones = jsonStrings(o.optJSONArray("opciones")), tallyKeyHash = o.optString("tallyKeyHash"),
            eligible = o.optBoolean("eligible", true), contract = o.optString("contract"), sponsor = o.optString("sponsor"),
        )
    }
}

/** La boleta para "civic.quoteCast" y "civic.cast"; [ciphertext] solo en el voto secreto. */
internal fun votoPayload(call: OpenCall, choice: String, ciphertext: String): JSONObject =
    JSONObject().put("id", call.id).put("board", call.board).put("contract", call.contract).put("choice", choice)
        .apply { if (ciphertext.isNotEmpty()) put("ciphertext", ciphertext) }

/** Emite el voto (o lo paga la organización) y guarda la boleta y el recibo. Bloquea. */
internal fun emitirVoto(activity: MainActivity, call: OpenCall, choice: String, ciphertext: String, pagar: Boolean): JSONObject {
    val res = activity.runAction("civic.cast", votoPayload(call, choice, ciphertext).apply { if (pagar) put("pagar", "organizacion") })
    val now = System.currentTimeMillis()
    receiptStore(activity).add(VoteReceipt(call.id, call.title, choice, res.optString("txHash"), now))
    ballotStore(activity).add(SavedBallot(call.title, call.id, call.board, res.optString("txHash"), now))
    return res
}

/** El alta: la pregunta, los documentos de la consulta y las opciones en un solo detalle. */
internal fun altaPayload(
    title: String, pregunta: String, opciones: List<String>, docs: List<Pair<String, String>>, caso: String,
    secret: Boolean, llave: String, asientos: List<String>, node: String, days: Int,
): JSONObject {
    val detail = ballotDetail(listOf(pregunta.trim(), consultaBlock(docs)).filter(String::isNotEmpty).joinToString("\n"), opciones)
    return JSONObject().put("title", title.trim()).put("detail", detail).put("opciones", JSONArray(opciones)).put("caso", caso)
        .put("secret", secret).put("llave", llave.trim()).put("asientos", JSONArray(asientos)).put("node", node).put("days", days)
}

/** Abre la pieza escaneada del asiento para esta cartera y la guarda (una por código). */
internal fun guardarPieza(activity: MainActivity, raw: String): SavedPiece {
    val share = readEntrega(raw, activity.wallet.identity?.address.orEmpty())
    val piece = SavedPiece(share.pin, share.codigo, share.asiento, share.nombre, share.direccion, share.llave, System.currentTimeMillis())
    val store = pieceStore(activity)
    store.save(listOf(piece) + store.load().filterNot { it.codigo == piece.codigo })
    return piece
}

/** Una pasada de la vigilancia: avisa de cada convocatoria nueva en la que se puede votar. Bloquea. */
internal fun avisarVotos(activity: MainActivity) {
    val prefs = activity.getSharedPreferences("votos", Context.MODE_PRIVATE)
    val vistas = prefs.getStringSet("vistas", emptySet()).orEmpty()
    val nuevas = runCatching { convocatorias(activity) }.getOrDefault(emptyList())
        .filter { it.voting && it.eligible && !it.voted && it.id !in vistas }
    if (nuevas.isEmpty()) return
    prefs.edit().putStringSet("vistas", vistas + nuevas.map { it.id }).apply()
    val nm = activity.getSystemService(NotificationManager::class.java) ?: return
    nm.createNotificationChannel(NotificationChannel("votos", "Votaciones", NotificationManager.IMPORTANCE_DEFAULT))
    val abrir = PendingIntent.getActivity(activity, 9, Intent(activity, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
    nuevas.forEach { call ->
        nm.notify(call.id.hashCode(), Notification.Builder(activity, "votos").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Puedes votar").setContentText(call.title).setAutoCancel(true).setContentIntent(abrir).build())
    }
}

/**
 * Corre [job] fuera del hilo principal; el resultado o el error vuelven al hilo de la interfaz. Los
 * errores de escritura en la cadena se leen con friendlyChain.
 */
private fun fondo(activity: MainActivity, error: MutableState<String>, job: () -> JSONObject, done: (JSONObject) -> Unit) {
    error.value = ""
    thread {
        val res = runCatching(job)
        activity.runOnUiThread { res.fold(done) { error.value = friendlyChain(it) } }
    }
}

private fun fecha(at: Long) = DateFormat.getDateTimeInstance().format(Date(at))

/** Votaciones: las convocatorias, una abierta, el alta y las piezas. */
@Composable
internal fun Votos(activity: MainActivity) {
    val calls = remember { mutableStateOf<List<OpenCall>?>(null) }
    val error = remember { mutableStateOf("") }
    val tick = remember { mutableStateOf(0) }
    val open = remember { mutableStateOf<OpenCall?>(null) }
    val drafting = remember { mutableStateOf(false) }
    val pieces = remember { mutableStateOf(pieceStore(activity).load()) }
    LaunchedEffect(tick.value) {
        thread {
            val res = runCatching { convocatorias(activity) }
            activity.runOnUiThread {
                res.onSuccess { list ->
                    calls.value = list
                    // Cada pieza guardada se une a su convocatoria.
                    pieces.value = unirPiezas(pieceStore(activity).load(), list).also(pieceStore(activity)::save)
                }.onFailure { error.value = humanError(it) }
            }
        }
    }
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@rememberLauncherForActivityResult
        thread {
            val res = runCatching { guardarPieza(activity, raw) }
            activity.runOnUiThread {
                res.onSuccess { pieces.value = unirPiezas(pieceStore(activity).load(), calls.value.orEmpty()) }
                    .onFailure { error.value = humanError(it) }
            }
        }
    }
    val call = open.value
    when {
        drafting.value -> AltaVoto(activity, drafting) { drafting.value = false; tick.value++ }
        call != null -> Boleta(activity, call) { open.value = null; tick.value++ }
        else -> {
            Text("Votaciones", style = MaterialTheme.typography.headlineSmall)
            val list = calls.value
            if (list == null) Text("Buscando votaciones…")
            else if (list.isEmpty()) Text("No hay votaciones para ti.")
            list.orEmpty().forEach { c ->
                TextButton(onClick = { open.value = c }) {
                    Text(c.title + "\n" + when {
                        c.voted -> "Ya votaste"
                        !c.voting -> "No recibe votos"
                        !c.eligible -> "Sin derecho a votar"
                        else -> "Abierta" + if (c.secret) " · voto secreto" else ""
                    })
                }
            }
            if (pieces.value.isNotEmpty()) Text("Piezas de asiento", style = MaterialTheme.typography.titleMedium)
            pieces.value.forEach { p -> Text("${p.nombre} ${p.asiento}".trim() + " · " + p.title.ifBlank { "sin convocatoria" }) }
            Button(onClick = { drafting.value = true }) { Text("Abrir una votación") }
            Button(onClick = {
                scan.launch(ScanOptions().setCaptureActivity(ScanActivity::class.java)
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("Escanea el QR del asiento").setBeepEnabled(false))
            }) { Text("Escanear pieza") }
        }
    }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
}

/** Una convocatoria: pregunta, documentos, opciones con su conteo, y el voto con su costo. */
@Composable
private fun Boleta(activity: MainActivity, call: OpenCall, back: () -> Unit) {
    val read = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf("") }
    val choice = remember { mutableStateOf("") }
    val cipher = remember { mutableStateOf("") }
    val quote = remember { mutableStateOf<JSONObject?>(null) }
    val receipt = remember { mutableStateOf(receiptStore(activity).find(call.id)) }
    val uri = LocalUriHandler.current
    LaunchedEffect(call.id, receipt.value) { readCivicItem(activity, call, { read.value = it }, { error.value = it }) }
    Text(call.title, style = MaterialTheme.typography.headlineSmall)
    Text(preguntaDe(call.detail))
    asientosDe(call.detail).takeIf(String::isNotEmpty)?.let { Text("Asientos: $it") }
    consultaDe(call.detail).forEach { doc -> TextButton(onClick = { uri.openUri(doc.url) }) { Text(doc.titulo) } }
    val r = read.value
    if (r == null) Text("Leyendo la votación…") else {
        val opciones = jsonStrings(r.optJSONArray("opciones")).ifEmpty { voteChoices(call.detail) }.ifEmpty { listOf("Sí", "No") }
        val conteo = r.optJSONArray("conteo")
        Text("${r.optString("stage")} · ${r.optLong("ballots")} votos" + if (r.optBoolean("secret")) " · voto secreto" else "")
        opciones.forEachIndexed { i, o ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = choice.value == o, onClick = { choice.value = o; quote.value = null; cipher.value = "" })
                Text(o + (conteo?.takeIf { i < it.length() }?.let { " · ${it.optLong(i)}" } ?: ""))
            }
        }
        receipt.value?.let { Text("Votaste «${it.choice}» el ${fecha(it.at)}") }
        ballotStore(activity).load().firstOrNull { it.id == call.id }?.let { Text("Boleta ${it.txHash}") }
        when {
            r.optBoolean("voted") -> Text("Ya votaste en esta votación.")
            !r.optBoolean("voting") -> Text("Esta votación no recibe votos.")
            r.optString("schemaKey").isNotEmpty() && !r.optBoolean("eligible") ->
                Text(r.optString("porque").ifBlank { "Para votar hace falta ${schemaTitle(r.optString("schemaKey"))} activa a tu nombre." })
            else -> {
                Button(enabled = choice.value.isNotEmpty(), onClick = {
                    fun cotizar() = fondo(activity, error, { activity.runAction("civic.quoteCast", votoPayload(call, choice.value, cipher.value)) }) { quote.value = it }
                    // El voto secreto se cifra a la llave de la ceremonia antes de cotizarlo.
                    if (r.optBoolean("secret")) CivicCipher.encrypt(choice.value, r.optString("publicKey"), opciones) { res ->
                        res.fold({ cipher.value = it; cotizar() }) { error.value = humanError(it) }
                    } else cotizar()
                }) { Text("Cotizar voto") }
                quote.value?.let { q ->
                    Text(feeText(q))
                    fun votar(pagar: Boolean) = fondo(activity, error, { emitirVoto(activity, call, choice.value, cipher.value, pagar) }) {
                        quote.value = null
                        receipt.value = receiptStore(activity).find(call.id)
                    }
                    Button(onClick = { votar(false) }) { Text("Votar") }
                    if (call.sponsor.isNotBlank()) Button(onClick = { votar(true) }) { Text("Votar; paga la organización") }
                }
            }
        }
    }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    TextButton(onClick = back) { Text("Volver") }
}

/** El alta de una consulta: título, pregunta, opciones, documentos, caso, ceremonia y quién paga. */
@Composable
private fun AltaVoto(activity: MainActivity, drafting: MutableState<Boolean>, done: () -> Unit) {
    val f = remember { List(7) { mutableStateOf("") } }
    val (title, pregunta, opciones, docs, dias) = f
    val llave = f[5]
    val asientos = f[6]
    val caso = remember { mutableStateOf("general") }
    val secret = remember { mutableStateOf(false) }
    val paga = remember { mutableStateOf(false) }
    val node = remember { mutableStateOf("") }
    val nodos = remember { mutableStateOf<List<DiscoNodeCard>>(emptyList()) }
    val nodosListos = remember { mutableStateOf(false) }
    val quote = remember { mutableStateOf<JSONObject?>(null) }
    val payload = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf("") }
    LaunchedEffect(drafting.value) { civicoDraftNodes(drafting, nodos, nodosListos, activity) }
    fun lines(s: MutableState<String>) = s.value.lines().map(String::trim).filter(String::isNotEmpty)
    Text("Abrir una votación", style = MaterialTheme.typography.headlineSmall)
    listOf(title to "Título", pregunta to "Pregunta", opciones to "Opciones, una por línea",
        docs to "Documentos: nombre y https://…, uno por línea", dias to "Días (1 a 90)").forEach { (s, label) ->
        OutlinedTextField(s.value, { s.value = it; quote.value = null }, label = { Text(label) })
    }
    Row { listOf("general" to "General", "cooperativa" to "Cooperativa", "civica" to "Cívica").forEach { (k, label) ->
        TextButton(onClick = { caso.value = k; quote.value = null }) { Text(if (caso.value == k) "• $label" else label) }
    } }
    if (caso.value == "cooperativa") {
        if (!nodosListos.value) Text("Buscando tus nodos…")
        nodos.value.forEach { n -> TextButton(onClick = { node.value = n.address }) { Text(if (node.value == n.address) "• ${n.name}" else n.name) } }
    }
    if (caso.value != "civica") Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(secret.value, { secret.value = it; quote.value = null }); Text("Voto secreto")
    }
    if (secret.value || caso.value == "civica") {
        OutlinedTextField(llave.value, { llave.value = it; quote.value = null }, label = { Text("Llave de la ceremonia (0x02… o 0x03…)") })
        OutlinedTextField(asientos.value, { asientos.value = it; quote.value = null }, label = { Text("Los tres asientos, uno por línea") })
    }
    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(paga.value, { paga.value = it; quote.value = null }); Text("Paga la organización") }
    Button(onClick = {
        val rows = lines(docs).map { it.substringBeforeLast(" ", "") to it.substringAfterLast(" ") }
        fondo(activity, error, {
            val p = altaPayload(title.value, pregunta.value, lines(opciones), rows, caso.value, secret.value, llave.value,
                lines(asientos), node.value, dias.value.toIntOrNull() ?: 7)
            if (paga.value) p.put("paga", "organizacion").put("sponsor", activity.runAction("civic.sponsor").optString("address"))
            payload.value = p
            activity.runAction("civic.quote", p)
        }) { quote.value = it }
    }) { Text("Cotizar") }
    quote.value?.let { q ->
        Text(feeText(q))
        Button(onClick = { fondo(activity, error, { activity.runAction("civic.open", payload.value!!) }) { done() } }) { Text("Abrir la votación") }
    }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    TextButton(onClick = { drafting.value = false }) { Text("Volver") }
}
