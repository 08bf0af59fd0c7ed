/*
 * The "boletos" section: my tickets (the cache first, then the chain; one of them presented with
 * AcercarBoleto), the door (PuertaCerca, sending through "wallet.send" to the ticket contract), the
 * announced shows and the organizers of my tickets, each of which can be followed for reminders.
 */
package app.jalvenex.aura

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.jalvenex.aura.protocol.address
import app.jalvenex.aura.protocol.encode
import app.jalvenex.aura.protocol.friendlyChain
import java.math.BigInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.web3j.abi.datatypes.Bool

/** Sends [data] with [value] to the ticket contract off the main thread: onDone with the answer, onStatus with the error. */
private fun enviarBoleto(activity: MainActivity, scope: CoroutineScope): (String, BigInteger, String, (String) -> Unit, (String) -> Unit) -> Unit =
    { data, value, _, onStatus, onDone ->
        scope.launch {
            // Any failure, including one thrown by runAction, goes to onStatus as friendlyChain
            // text. onDone gets the answer as a string.
            runCatching {
                withContext(Dispatchers.IO) {
                    // The value is sent as a decimal string. The label argument is ignored.
                    activity.runAction("wallet.send", JSONObject().put("to", BOLETOS).put("data", data).put("value", value.toString()))
                }
            }.onSuccess { onDone(it.toString()) }.onFailure { onStatus(friendlyChain(it)) }
        }
    }

@Composable
fun BoletosSeccion(activity: MainActivity, tab: MutableState<String>) {
    // Empty when there is no identity, and that empty address is used for the cache file and the
    // queries.
    val me = activity.wallet.identity?.address.orEmpty()
    val rpcUrl = activity.wallet.settings.rpcUrl
    // Sends launched in this scope are cancelled when the section leaves composition.
    val scope = rememberCoroutineScope()
    Row {
        listOf("mios" to "Mis boletos", "puerta" to "Puerta", "funciones" to "Funciones", "organizadores" to "Organizadores")
            .forEach { (key, title) -> TextButton(onClick = { tab.value = key }) { Text(title) } }
    }
    // Any tab key not listed here shows my tickets.
    when (tab.value) {
        "puerta" -> PuertaCerca(me, rpcUrl, enviarBoleto(activity, scope))
        "funciones" -> Funciones(rpcUrl)
        "organizadores" -> Organizadores(activity, me, rpcUrl, enviarBoleto(activity, scope))
        else -> MisBoletos(activity, me, rpcUrl)
    }
}

@Composable
private fun MisBoletos(activity: MainActivity, me: String, rpcUrl: String) {
    val context = LocalContext.current
    val cache = remember(me) { boletosFile(context, me) }
    val hidden = remember { mutableStateOf(emptySet<Long>()) }
    // The cache is shown at once and keyed by address. cachedBoletos also receives the hidden set.
    var boletos by remember(me) { mutableStateOf(cachedBoletos(cache, hidden)) }
    var note by remember { mutableStateOf("Cargando tus boletos…") }
    var abierto by remember { mutableStateOf<Boleto?>(null) }
    val permiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Reloads when the address or homeTick changes. On failure, the rows from the cache stay on
    // screen.
    LaunchedEffect(me, activity.homeTick) {
        withContext(Dispatchers.IO) { loadedBoletos(rpcUrl, me) }
            .onSuccess {
                boletos = it
                note = if (it.isEmpty()) "Aún no tienes boletos." else ""
                // Only a successful load rewrites the cache and re-arms the saved reminders, off
                // the main thread.
                withContext(Dispatchers.IO) { writeCachedBoletos(cache, it); rearmarAvisosGuardados(context) }
                // Asks for notification permission only on API 33 and up, and only after a
                // successful load while puedeAvisar is false. The answer is ignored.
                if (!puedeAvisar(context) && Build.VERSION.SDK_INT >= 33) permiso.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            .onFailure { note = "Sin conexión: estos son los boletos guardados." }
    }
    val b = abierto
    if (b != null) {
        // A new token state is created for each pass opened.
        var token by remember(b.passId) { mutableStateOf("") }
        // A token lasts two windows at most; a new one is made every window.
        LaunchedEffect(b.passId) {
            // A new token is made every 300 seconds. At now=1000, plazo is (3+2)*300=1500, so the
            // deadline is 300 to 600 seconds ahead and the door accepts it in either of its two
            // windows. A locked vault shows an empty token.
            while (true) {
                token = activity.secrets?.let { tokenBoleto(it.privateKey, b) }.orEmpty()
                delay(BOLETO_VENTANA * 1000)
            }
        }
        AcercarBoleto(b.passId, token, b.title)
        TextButton(onClick = { abierto = null }) { Text("Volver a mis boletos") }
        return
    }
    if (note.isNotBlank()) Text(note)
    boletos.forEach { x ->
        val estado = when {
            x.cancelled -> "Cancelada"
            x.entro -> "Ya entró"
            x.finalized -> "Terminó"
            else -> ""
        }
        TextButton(onClick = { abierto = x }, enabled = estado.isEmpty()) {
            Text(listOf(x.title, x.venue, x.whenLabel, estado).filter { it.isNotBlank() }.joinToString(" · "))
        }
    }
}

@Composable
private fun Funciones(rpcUrl: String) {
    var shows by remember { mutableStateOf<List<ShowCard>?>(null) }
    // Null means still loading. A failed load shows as an empty list.
    LaunchedEffect(rpcUrl) { shows = withContext(Dispatchers.IO) { loadAnunciadosOrEmpty(rpcUrl) } }
    val list = shows ?: return Text("Cargando funciones…")
    if (list.isEmpty()) Text("No hay funciones anunciadas.")
    // Cancelled shows are hidden. If every show is cancelled, nothing at all is shown.
    list.filter { !it.cancelled }.forEach { s ->
        Text(listOf(s.title, s.venue, s.whenLabel, "$${s.priceMxn} MXN", "Quedan ${s.inventory}").filter { it.isNotBlank() }.joinToString(" · "))
    }
}

@Composable
private fun Organizadores(
    activity: MainActivity,
    me: String,
    rpcUrl: String,
    onSend: (String, BigInteger, String, (String) -> Unit, (String) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    var loaded by remember { mutableStateOf<List<OrganizadorAviso>?>(null) }
    var note by remember { mutableStateOf("") }
    LaunchedEffect(me, activity.homeTick) {
        loaded = withContext(Dispatchers.IO) {
            // Organizers come from the cached tickets, not the chain, plus the ones followed on
            // the contract. The followed shows are read and announced before the reminders are
            // re-armed.
            loadOrganizadoresOrEmpty(rpcUrl, me, readCachedBoletos(boletosFile(context, me))).also {
                notifyFollowedAvisos(context, rpcUrl, it)
                rearmarAvisosGuardados(context)
            }
        }
    }
    val list = loaded ?: return Text("Cargando organizadores…")
    if (list.isEmpty()) Text("Sigue a quien organiza las funciones de tus boletos.")
    if (note.isNotBlank()) Text(note)
    list.forEach { o ->
        Row {
            // An organizer followed without any of my tickets has no names, so its address label
            // is shown.
            Text(o.names.ifBlank { identityLabel(o.address, emptyMap()) })
            // The switch reflects the loaded value and does not flip locally. It shows the new
            // state only after the list is loaded again. A failed send leaves its text in the
            // note.
            Switch(checked = o.following, onCheckedChange = { on ->
                onSend(encode("seguir", listOf(address(o.address), Bool(on))), BigInteger.ZERO, "Seguir", { note = it }) {
                    // Unfollowing drops that organizer's saved shows; following reads them on the next load.
                    if (!on) writeAvisos(avisosFile(context, o.address), emptyList())
                }
            })
        }
    }
}
