/*
 * Hosts the dApp browser in the root's web tab (favorites on a file, the answers for camera,
 * microphone, location and the file chooser), shows the approval dialog, and answers each bridge
 * request once it is safe or approved.
 */
package app.jalvenex.aura

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.jalvenex.aura.bridge.PendingRequest
import app.jalvenex.aura.identity.personalSign
import app.jalvenex.aura.identity.personalSignHex
import app.jalvenex.aura.protocol.EthRpc
import app.jalvenex.aura.protocol.peekJwt
import app.jalvenex.aura.protocol.signPossession
import app.jalvenex.aura.zk.HonkPolicy
import app.jalvenex.aura.zk.HonkWitness
import app.jalvenex.aura.zk.proveComplianceGate
import java.io.File
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.utils.Numeric

/** The browser of the web tab; [hidden] keeps it loaded but out of sight. */
@Composable
internal fun DappHost(activity: MainActivity, tab: MutableState<String>, hidden: Boolean) {
    // The favorites store is remembered, so it is created once while this composable stays in the
    // composition, and it always reads and writes favorites.json in the app's files directory.
    val store = remember { FavoriteStore(File(activity.filesDir, "favorites.json")) }
    // The list is loaded from the file only once; after that it changes only when store.toggle
    // returns the new list.
    val favorites = remember { mutableStateOf(store.load()) }
    val start = remember { mutableStateOf(activity.webUrl.ifBlank { favorites.value.firstOrNull()?.url ?: "https://attest.example" }) }
    // The effect is keyed on activity.openWeb, so each change to it runs this again and points the
    // browser at the current webUrl. A blank webUrl leaves the current start as it is.
    LaunchedEffect(activity.openWeb) { if (activity.webUrl.isNotBlank()) start.value = activity.webUrl }
    // The page's file chooser callback is always answered: with the files, or null.
    val picking = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // parseResult turns the result code and intent into the picked URIs, or null on cancel. The
    // stored callback is then cleared, so the page is answered once.
    val chooser = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        picking.value?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
        picking.value = null
    }
    // This is a live check of the runtime permission. It is used both before asking and again when
    // a deferred answer finally runs.
    fun held(permission: String) = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    // When hidden, the browser keeps running in the composition at zero size, so its page and
    // state survive a switch away from the tab.
    DappBrowser(
        modifier = if (hidden) Modifier.size(0.dp) else Modifier,
        initialUrl = start.value,
        hidden = hidden,
        favorites = favorites.value,
        onBack = { tab.value = "" },
        onToggleFavorite = { url, title -> favorites.value = store.toggle(url, title) },
        onRequest = activity::onRequest,
        onCapturePermission = { request ->
            val needs = mapOf(
                PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
            )
            val settle = {
                val granted = request.resources.filter { needs[it]?.let(::held) ?: false }
                if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
            }
            val missing = request.resources.mapNotNull { needs[it] }.filterNot(::held)
            if (missing.isEmpty()) settle() else {
                // settle rereads the permissions when it runs, so it grants only the resources
                // whose permissions are held by then. For example, asking for video and audio with
                // only the camera allowed grants just RESOURCE_VIDEO_CAPTURE. Resources outside
                // needs are never granted.
                activity.onPermitted = settle
                // Only the permissions not yet held are requested.
                activity.requestPermissions(missing.toTypedArray(), 61)
            }
        },
        onGeolocation = { origin, callback ->
            val fine = Manifest.permission.ACCESS_FINE_LOCATION
            if (held(fine)) callback?.invoke(origin, true, false) else {
                // The deferred answer checks fine location again when it runs, so the page gets
                // false if the person refused. The last argument asks WebView not to remember the
                // answer.
                activity.onPermitted = { callback?.invoke(origin, held(fine), false) }
                auraAskLocation(activity)
            }
        },
        onPickFile = { callback, params ->
            picking.value?.onReceiveValue(null)
            picking.value = callback
            runCatching { chooser.launch(params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*")) }
                .onFailure { picking.value = null; callback?.onReceiveValue(null) }
        },
        onView = { activity.web = it },
        onFaucet = { activity.web?.loadUrl("https://faucet.polkadot.io/") },
    )
}

/** The quotable jalvenex_action calls, the ones quotePending prices. */
private val QUOTED = setOf("civic.open", "civic.cast", "vc.anchor", "vc.revoke")

/** Asks the person to approve or refuse [p]; on-chain requests show their cost first. */
@Composable
internal fun ApprovalDialog(activity: MainActivity, p: PendingRequest) {
    // Every piece of dialog state is keyed on p.id, so a new request starts with no cost, no
    // readiness and no site line.
    val cost = remember(p.id) { mutableStateOf("") }
    val readyCost = remember(p.id) { mutableStateOf(false) }
    val site = remember(p.id) { mutableStateOf("") }
    // chain is true for eth_sendTransaction, or for jalvenex_action whose first parameter is in
    // QUOTED. For example, ["civic.cast", {…}] gives true and ["vc.import", {…}] gives false.
    // On-chain requests keep Aprobar disabled until readyCost is set.
    val chain = p.method == "eth_sendTransaction" || (p.method == "jalvenex_action" && p.params.optString(0) in QUOTED)
    // approvalDialogCost receives the chain flag and both state holders; it fills the cost text
    // and the readiness the confirm button waits on.
    LaunchedEffect(p.id) { approvalDialogCost(chain, activity, p, cost, readyCost) }
    LaunchedEffect(p.id) {
        // Only origins starting with "http" are checked, which includes https. The check runs on
        // the IO dispatcher.
        if (p.origin.startsWith("http")) withContext(Dispatchers.IO) {
            val check = activity.checkSite(p.origin)
            // The verified line is written on the UI thread and only when the check is ok.
            // Otherwise site stays blank and the text filter drops it.
            if (check.ok) activity.runOnUiThread { site.value = "Sitio verificado: ${shortDid(check.issuerDid.orEmpty())}" }
        }
    }
    // personal_sign shows its whole first parameter. Every other method shows its parameters as
    // JSON cut to 400 characters.
    val detail = if (p.method == "personal_sign") p.params.optString(0) else p.params.toString().take(400)
    // Dismissing the dialog in any way calls decide with false, the same as Rechazar. Blank parts
    // are dropped from the text and the rest are joined with blank lines.
    AlertDialog(
        onDismissRequest = { activity.decide(p, false) },
        title = { Text(approvalTitle(p.method)) },
        text = { Text(listOf(p.origin, site.value, detail, cost.value).filter { it.isNotBlank() }.joinToString("\n\n")) },
        confirmButton = {
            TextButton(onClick = { activity.decide(p, true) }, enabled = !chain || readyCost.value) { Text("Aprobar") }
        },
        dismissButton = { TextButton(onClick = { activity.decide(p, false) }) { Text("Rechazar") } },
    )
}

/** The answer to one bridge request, safe or already approved, as a JSON value. */
internal fun bridgeResult(activity: MainActivity, p: PendingRequest): Any? {
    // The wallet is loaded fresh on each call, so every answer uses the current identity, settings
    // and credentials.
    val wallet = activity.store.load()
    // Every method needs an identity, including read-only ones such as eth_chainId; without one
    // the call throws before dispatch.
    val me = wallet.identity ?: error("No hay identidad")
    val rpc = EthRpc(wallet.settings.rpcUrl)
    val first = p.params.opt(0)
    // key() is called only by the branches that sign, so a closed wallet fails just those
    // branches.
    fun key() = activity.secrets?.privateKey ?: error("La billetera está cerrada")
    // stored returns the last credential in the list whose schemaKey contains the text, ignoring
    // case. For example, "liveness" matches a schemaKey containing "Liveness".
    fun stored(schema: String) = wallet.credentials.lastOrNull { it.schemaKey.contains(schema, ignoreCase = true) }
    // An unknown method throws IllegalArgumentException. wallet_switchEthereumChain answers null
    // without changing anything.
    return when (p.method) {
        "eth_chainId" -> Numeric.toHexStringWithPrefix(BigInteger.valueOf(rpc.chainId()))
        "eth_accounts", "eth_requestAccounts" -> JSONArray().put(me.address)
        "eth_getBalance" -> Numeric.toHexStringWithPrefix(rpc.getBalance(p.params.optString(0).ifBlank { me.address }))
        "wallet_switchEthereumChain" -> null
        "jalvenex_getDid" -> me.did
        "jalvenex_action" -> activity.runAction(p.params.optString(0), p.params.optJSONObject(1) ?: JSONObject())
        "wallet_getCredentials" -> JSONArray(wallet.credentials.map {
            // Each saved credential becomes one object that includes its full jwt.
            JSONObject().put("credHash", it.credHash).put("schemaKey", it.schemaKey).put("issuerDid", it.issuerDid)
                .put("label", it.label).put("jwt", it.jwt)
        })
        "jalvenex_requestSession" -> JSONObject().put("did", me.did).put("address", me.address).put("origin", p.origin)
        "jalvenex_saveCredential", "wallet_saveCredential" -> activity.runAction("vc.import", JSONObject().put("raw", first.toString()))
        "jalvenex_requestCredential", "wallet_requestCredential" -> {
            // The schema comes from the schemaKey field when the first parameter is an object,
            // otherwise from its string form, and is empty when there is no parameter.
            val schema = (first as? JSONObject)?.optString("schemaKey") ?: first?.toString().orEmpty()
            val c = stored(schema) ?: error("No tienes esa credencial")
            JSONObject().put("jwt", c.jwt).put("credHash", c.credHash)
        }
        "jalvenex_proveComplianceGate" -> {
            // getJSONObject throws unless the first parameter is an object.
            val q = p.params.getJSONObject(0)
            // Both the presence (Liveness) and residence credentials must exist before any proof
            // is attempted.
            val live = stored("Liveness") ?: error("Falta la credencial de presencia")
            val res = stored("Residence") ?: error("Falta la credencial de residencia")
            // A missing allowlist becomes an empty list.
            val allow = q.optJSONArray("allowlist") ?: JSONArray()
            // The witness mixes the JWT claims scoreBps and country with stored fields; a missing
            // validUntil becomes 0 and a missing salt or commitment becomes "0". The policy's now
            // defaults to the current epoch second, for example 1,700,000,000,123 ms gives
            // 1,700,000,000.
            proveComplianceGate(
                q.get("circuit").toString(),
                HonkWitness(
                    peekJwt(live.jwt).claims.optInt("scoreBps"), live.validUntil ?: 0, live.commitmentSalt ?: "0",
                    live.claimsCommitment ?: "0", live.credHash, peekJwt(res.jwt).claims.optString("country"),
                    res.validUntil ?: 0, res.commitmentSalt ?: "0", res.claimsCommitment ?: "0", res.credHash, me.address,
                ),
                HonkPolicy(q.optInt("minScoreBps"), (0 until allow.length()).map(allow::getString),
                    q.optLong("now", System.currentTimeMillis() / 1000)),
            )
        }
        "jalvenex_keySign" ->
            signPossession(activity.secrets?.officialKey ?: error("No hay llave oficial"), me.did, p.params.getString(0))
        "personal_sign" -> p.params.getString(0).let { if (it.startsWith("0x")) personalSignHex(key(), it) else personalSign(key(), it) }
        "eth_sendTransaction" -> {
            // "to" is required. data defaults to "0x" and value to "0", and the page gets back
            // only the txHash string.
            val tx = p.params.getJSONObject(0)
            activity.runAction("wallet.send", JSONObject().put("to", tx.getString("to"))
                .put("data", tx.optString("data", "0x")).put("value", tx.optString("value", "0"))).getString("txHash")
        }
        "wc_session_proposal" -> WalletConnectBridge.approveProposal(p.params.getString(0), me.address, rpc.chainId()).let { null }
        else -> throw IllegalArgumentException("Método no admitido: ${p.method}")
    }
}
