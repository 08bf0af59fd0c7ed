/*
 * Turns raw protocol data into text a person can read: identities, credential claims, vote
 * details, fee quotes, verification results and errors, plus a masked input for passwords and
 * PINs. Claims flow from a JwtView through claimLines into claimLabel and prettyClaim, and
 * identities pass through identityLabel, shortDid and shortHash. Vote details carry embedded
 * [[opciones]] and [[consulta]] blocks. ballotDetail and consultaBlock write those blocks, and
 * visibleBallot, preguntaDe, asientosDe, voteChoices and consultaDe read them back, so writers and
 * readers must agree on the markers. All helpers are pure functions except SecretField, whose only
 * state is its show/hide flag.
 */
package app.jalvenex.aura

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.jalvenex.aura.bridge.PendingRequest
import app.jalvenex.aura.identity.AuraIdentity
import app.jalvenex.aura.protocol.ActionRunner
import app.jalvenex.aura.protocol.EthRpc
import app.jalvenex.aura.identity.createIdentity
import app.jalvenex.aura.identity.formatDid
import app.jalvenex.aura.identity.importMnemonic
import app.jalvenex.aura.identity.importPrivateKey
import app.jalvenex.aura.vault.EncryptedVault
import app.jalvenex.aura.vault.OfficialKey
import app.jalvenex.aura.vault.PublicIdentity
import app.jalvenex.aura.vault.VaultSecrets
import app.jalvenex.aura.vault.WalletFile
import app.jalvenex.aura.vault.WalletStore
import app.jalvenex.aura.vault.WrongPasswordException
import app.jalvenex.aura.vault.decryptSecrets
import app.jalvenex.aura.vault.encryptSecrets
import app.jalvenex.aura.vault.passwordIssues
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import app.jalvenex.aura.protocol.JwtView
import app.jalvenex.aura.protocol.ceremonyKeyHash
import app.jalvenex.aura.protocol.dayPassExpired
import app.jalvenex.aura.vault.PasswordIssue

import org.json.JSONArray
import org.json.JSONObject

import android.Manifest
import android.content.Intent
import android.webkit.WebView
import android.widget.Toast
import app.jalvenex.aura.bridge.DomainCheck
import app.jalvenex.aura.bridge.fetchDomainLinkage
import app.jalvenex.aura.bridge.isSensitive
import app.jalvenex.aura.bridge.parseAuraLink
import app.jalvenex.aura.vault.TrustedSite
import java.time.Duration
import java.time.Instant
import kotlin.concurrent.thread

/**
 * Password or PIN input with a show/hide button. The caller owns the text and receives every edit
 * through onChange, already filtered when numeric is true.
 */
@Composable
internal fun SecretField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    numeric: Boolean,
) {
    // Kept with remember, so visibility survives recomposition but starts hidden again each time
    // the field enters the composition.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = { next ->
            // El PIN solo admite dígitos, hasta 8.
            val filtered = if (numeric) {
                // Non-digits are removed before truncating, so pasting "a1b2" gives "12", and a
                // 10-digit paste keeps only its first 8 digits.
                next.filter(Char::isDigit).take(8)
            } else {
                // Passwords pass through untouched, spaces included.
                next
            }
            onChange(filtered)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeric) KeyboardType.NumberPassword else KeyboardType.Password,
        ),
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            TextButton(
                onClick = { visible = !visible },
                colors = ButtonDefaults.textButtonColors(contentColor = CiGo.primary),
            ) {
                // The button names the action it performs, not the current state of the field.
                Text(if (visible) "Ocultar" else "Mostrar")
            }
        },
    )
}

// ─────────────────────────────────────────────────────────────────────────────
//  Formateo
// ─────────────────────────────────────────────────────────────────────────────

/// A quien ya tienes guardado se le muestra por su nombre; si no, por una referencia corta
/// —nunca el identificador entero—.
fun identityLabel(raw: String, names: Map<String, String>): String {
    // Takes the segment after the last colon, so "did:jalvenex:0xAB" yields "0xAB", and a bare
    // address is used whole.
    val did = raw.substringAfterLast(":").trim()
    // Saved names are looked up by the lowercased identifier. A blank saved name falls through to
    // the short forms below.
    names[did.lowercase()]?.takeIf(String::isNotBlank)?.let { return it }
    if (raw.contains(":")) return shortDid(raw)   // did:jalvenex:0x… → did:jalvenex:0x6d75…c7d1
    return if (did.startsWith("0x") && did.length > 12) shortHash(did) else raw  // dirección → trunca
}

/// Una línea por dato con etiqueta y valor legible, no el volcado JSON de la credencial.
fun claimLines(view: JwtView, names: Map<String, String> = emptyMap()): String {
    // An invalid token with no claims yields an empty string. An invalid token that still has
    // claims is rendered normally.
    if (!view.valid && view.claims.length() == 0) return ""
    val out = mutableListOf<String>()
    if (view.issuerDid.isNotEmpty()) out += "Emisor ${identityLabel(view.issuerDid, names)}"
    if (view.subjectDid.isNotEmpty()) out += "Sujeto ${identityLabel(view.subjectDid, names)}"
    val ignored = setOf("photo", "photoHash", "id")   // una foto no es un renglón
    // Claims appear in the order the claims object's keys() returns them.
    val keys = view.claims.keys().asSequence().filter { it !in ignored }.toList()
    for (key in keys) {
        // fullName is skipped when nombres or apellido1 is present, so the name is not shown
        // twice. Unlike shareToggles, apellido2 alone does not suppress it.
        if (key == "fullName" &&
            (view.claims.optString("nombres").isNotBlank() ||
                view.claims.optString("apellido1").isNotBlank())
        ) continue
        // A JSON null value converts to the string "null", which is why the next check drops that
        // text as well as empty values.
        val value = view.claims.opt(key)?.toString().orEmpty()
        if (value.isEmpty() || value == "null") continue
        out += "${claimLabel(key)}: ${prettyClaim(key, value)}"
    }
    return out.joinToString("\n")
}

/// Al compartir, el nombre se muestra con sus partes. El completo solo estorba cuando éstas ya están
/// a la vista.
internal fun shareToggles(offered: List<String>): List<String> =
    offered.filterNot { it == "fullName" && offered.any { o -> o == "nombres" || o == "apellido1" || o == "apellido2" } }

/// Lo imprescindible para que exista un pase y sirva: las partes del nombre, la vigencia y la
/// fotografía.
internal fun essentialShare(toggles: List<String>): Set<String> {
    // Las partes del nombre; si no las hay, el nombre entero.
    val identity = listOf("nombres", "apellido1", "apellido2").filter { it in toggles }.ifEmpty {
        // Falls back to fullName only when no name part is offered. If neither is offered, the
        // identity part contributes nothing.
        listOf("fullName").filter { it in toggles }
    }
    val photo = listOf("photo").filter { it in toggles }
    // Every offered validity key is kept, so a pass offering both expiresAt and day keeps both.
    val vigencia = listOf("expiresAt", "validUntil", "day").filter { it in toggles }
    // Returns a set, so duplicate keys in toggles collapse into one.
    return (identity + photo + vigencia).toSet()
}

/// Los datos que el portador puede compartir, agrupados por sección; lo que no cae en ninguna va a
/// "Otros".
internal fun shareSections(toggles: List<String>): List<Pair<String, List<String>>> {
    // Groups are filled in the order personal, certificate, technical, and each key goes into the
    // first group that lists it.
    val personal = listOf("nombres", "apellido1", "apellido2", "fullName", "photo",
        "sexo", "nacimiento")
    val certificate = listOf("expiresAt", "validUntil", "day", "sectionId", "entity",
        "municipality", "localidad", "districtId", "place", "registro", "emision", "cp",
        "domicilio", "enrolledAt", "credentialedAt", "nodeName", "grade", "country", "region",
        "docType")
    val technical = listOf("curp", "clave", "cic", "ocrId", "mrz")
    val taken = mutableSetOf<String>()
    // taken.add returns false for a key already claimed, so a key listed in two groups lands only
    // in the first. A group left empty becomes null and is dropped by listOfNotNull.
    fun take(title: String, keys: List<String>) = keys.filter { it in toggles && taken.add(it) }
        .takeIf { it.isNotEmpty() }?.let { title to it }
    val sections = listOfNotNull(
        take("Datos básicos", personal),
        take("Validez cívica", certificate),
        take("Identificadores técnicos", technical),
    )
    // The leftover keys keep the order of toggles, and any duplicates among them are not removed.
    val rest = toggles.filter { it !in taken }
    return if (rest.isEmpty()) sections else sections + ("Otros" to rest)
}

/// Nombre legible de una CredentialSchema.
fun schemaTitle(key: String): String = when {
    // The first match wins in this order, so a key containing both "Member" and "Elector" is
    // titled "Membresía". Unknown keys show their last colon segment, or "Credencial" when that
    // segment is blank.
    key.contains("Member") -> "Membresía"
    key.contains("Elector") -> "Elector"
    key.contains("Residence") -> "Residencia"
    key.contains("Liveness") -> "Presencia"
    key.contains("FIREL") -> "FIREL"
    key.contains("FIEL") -> "FIEL"
    key.contains("KeyPossession") -> "Posesión de llave"
    else -> key.substringAfterLast(":").ifBlank { "Credencial" }
}

/// Etiqueta legible de cada dato; la llave tal cual si no se conoce.
fun claimLabel(key: String): String = when (key) {
    "fullName" -> "Nombre"
    "nombres" -> "Nombres"
    "apellido1" -> "Primer apellido"
    "apellido2" -> "Segundo apellido"
    "photo" -> "Fotografía"
    "expiresAt" -> "Vigencia"
    "validUntil" -> "Vence"
    "day" -> "Día"
    "sectionId" -> "Sección"
    "entity" -> "Entidad"
    "municipality" -> "Municipio"
    "localidad" -> "Localidad"
    "place" -> "Lugar"
    "districtId" -> "Distrito"
    "sexo" -> "Sexo"
    "registro" -> "Año de registro"
    "emision" -> "Emisión"
    "clave" -> "Clave de elector"
    "cic" -> "CIC"
    "ocrId" -> "Identificador"
    "mrz" -> "Lectura mecánica"
    "domicilio" -> "Domicilio"
    "cp" -> "Código postal"
    "status" -> "Estado"
    "nacimiento" -> "Nacimiento"
    "checkedAt" -> "Revisado"
    "enrolledAt" -> "Desde"
    "credentialedAt" -> "Credencial"
    "nodeName" -> "Nodo"
    "grade" -> "Grado"
    "docType" -> "Documento"
    "country" -> "País"
    "region" -> "Región"
    "issuedAt" -> "Emitida"
    "sessionId" -> "Sesión"
    "provider" -> "Proveedor"
    "score", "scoreBps" -> "Puntaje"
    "curp" -> "CURP"
    "logo" -> "Logo"
    else -> key
}

/// Lectura humana de un dato según su llave.
internal fun prettyClaim(key: String, raw: String): String = when {
    // Puntos base: se muestran también en porcentaje.
    key == "scoreBps" && raw.toIntOrNull() != null -> "$raw (${raw.toInt() / 100.0}%)"
    // A 120-character value becomes its first 24 characters, an ellipsis and its last 8, 33
    // characters in all. scoreBps "8750" is handled by the earlier branch and reads "8750
    // (87.5%)".
    raw.length > 96 -> "${raw.take(24)}…${raw.takeLast(8)}"   // valor largo: se abrevia
    else -> raw
}

/// Nombre de la red, en mayúscula.
fun networkLabel(network: String): String = when (network) {
    "paseo" -> "Paseo"
    "hardhat" -> "Hardhat"
    else -> network.replaceFirstChar { it.uppercase() }
}

/// Consulta compilada al [[consulta]] interno. Hasta cuatro enlaces, uno por línea.
internal fun consultaBlock(rows: List<Pair<String, String>>): String {
    // Runs of whitespace inside a name collapse to one space, and rows whose name and URL are both
    // empty are dropped before any check.
    val clean = rows.map { (name, url) -> name.trim().replace(Regex("\\s+"), " ") to url.trim() }
        .filter { (name, url) -> name.isNotEmpty() || url.isNotEmpty() }
    // With no documents the function returns no block at all, not an empty pair of markers.
    if (clean.isEmpty()) return ""
    // require throws IllegalArgumentException carrying the Spanish message, and humanError returns
    // that message unchanged.
    require(clean.size <= 4) { "La convocatoria admite hasta 4 documentos." }
    clean.forEach { (name, url) ->
        require(name.length in 2..48) { "Cada documento necesita un nombre de 2 a 48 caracteres." }
        // Brackets are rejected so a name can never form something that looks like a block marker.
        require('[' !in name && ']' !in name) { "El nombre del documento no usa corchetes." }
        require(url.startsWith("https://") && url.all { !it.isWhitespace() } && url.length <= 160) {
            "Cada documento es una dirección https de otro servicio, de hasta 160 caracteres."
        }
    }
    // Each row is the name, one space and the URL. The opening and closing markers sit on their
    // own lines.
    return "[[consulta]]\n${clean.joinToString("\n") { (name, url) -> "$name $url" }}\n" +
        "[[/consulta]]"
}

/**
 * Reads the consultaBlock rows back out of a detail, and returns an empty list when the opening
 * marker is absent.
 */
internal fun consultaDe(detail: String): List<ConsultaDoc> {
    // The empty default separates a missing marker from an empty block. A block with no closing
    // marker is read to the end of the text.
    val block = detail.substringAfter("[[consulta]]", "")
    if (block.isEmpty()) return emptyList()
    return block.substringBefore("[[/consulta]]").lineSequence().mapNotNull { row ->
        val raw = row.trim()
        val split = raw.lastIndexOf(" https://")
        if (split < 1) return@mapNotNull null
        val name = raw.substring(0, split).trim()
        val url = raw.substring(split + 1).trim()
        if (name.isBlank() || !url.startsWith("https://")) null else ConsultaDoc(name, url)
    }.toList()
}

/// Incrusta las opciones de una votación en el [detail]. La pregunta queda arriba y el bloque
/// [[opciones]] debajo.
internal fun ballotDetail(detail: String, options: List<String>): String {
    // With no options the detail is returned untouched, so a plain question carries no empty
    // block.
    if (options.isEmpty()) return detail
    val block = "[[opciones]]\n${options.joinToString("\n")}\n[[/opciones]]"
    // A blank question leaves only the block, with no leading newline.
    return if (detail.isBlank()) block else "$detail\n$block"
}

/// El texto que ve una persona de una votación: sin el bloque de opciones ni el bloque de consulta.
private fun visibleBallot(detail: String): String =
    detail.substringBefore("[[opciones]]")
        .replace(Regex("\\[\\[consulta\\]\\][\\s\\S]*?\\[\\[/consulta\\]\\]"), "").trim()

/// El texto para quien contesta: sin los bloques internos ni las líneas de asientos y de resultado.
internal fun preguntaDe(detail: String): String =
    visibleBallot(detail).lineSequence()
        .filterNot { it.trim().startsWith("Asientos:") ||
            it.trim().startsWith("Resultado publicado por 2 de 3") }
        .joinToString("\n").trim()

/**
 * Returns what follows the prefix on the first "Asientos:" line, or an empty string if there is
 * none. It scans the whole detail, embedded blocks included.
 */
internal fun asientosDe(detail: String): String =
    detail.lineSequence().map(String::trim)
        .firstOrNull { it.startsWith("Asientos:") }
        ?.removePrefix("Asientos:")?.trim().orEmpty()

/// Lee las opciones de una votación desde el [detail].
internal fun voteChoices(detail: String): List<String> =
    detail.substringAfter("[[opciones]]", "")
        .substringBefore("[[/opciones]]")
        .lines().map(String::trim).filter(String::isNotEmpty)

/// Cada secreto de la bóveda, unido a su convocatoria cuando la hay: la llave deriva el
/// tallyKeyHash, y por él se encuentra. Sin convocatoria, la pieza queda intacta.
internal fun unirPiezas(pieces: List<SavedPiece>, calls: List<OpenCall>): List<SavedPiece> =
    pieces.map { piece ->
        val digest = runCatching { ceremonyKeyHash(piece.llave) }.getOrDefault("")
        // A piece matches only a secret call whose tallyKeyHash equals the digest, ignoring case.
        // A failed or blank digest never matches, and the first matching call wins.
        val open = calls.firstOrNull { it.secret && digest.isNotBlank() && it.tallyKeyHash.equals(digest, true) }
        // Only id, title and board are replaced; every other field of the piece keeps its value.
        if (open == null) piece else piece.copy(electionId = open.id, title = open.title, board = open.board)
    }

/**
 * A null array yields an empty list. Entries are trimmed and blank ones are dropped.
 */
internal fun jsonStrings(array: JSONArray?): List<String> =
    (array?.let { json ->
        (0 until json.length()).map { index -> json.optString(index).trim() }
    } ?: emptyList())
        .filter(String::isNotEmpty)

/// Desglose del costo en palabras llanas, una entrada por línea de la cotización.
fun feeText(quote: JSONObject): String {
    // A quote with no lines still gets the total and the gas note.
    val lines = quote.optJSONArray("lines") ?: JSONArray()
    val texto = StringBuilder()
    for (i in 0 until lines.length()) {
        // getJSONObject throws JSONException when an entry is not an object, unlike the opt calls
        // around it.
        val linea = lines.getJSONObject(i)
        texto.append(linea.optString("label")).append("\nRed ").append(linea.optString("network"))
        val valor = linea.optString("protocol")
        val naturaleza = linea.optString("valueKind")
        // An empty protocol value, and a value equal to that exact literal, both skip the amount
        // line.
        if (valor.isNotEmpty() && valor != "0.0 PAS") {
            // valueKind "envio" labels the amount as sent; any other kind labels it as protocol.
            val lectura = if (naturaleza == "envio") "Se envían" else "Protocolo"
            texto.append("\n").append(lectura).append(" ").append(valor)
        }
        // The "cerca" warning is added whether or not an amount line was printed.
        if (naturaleza == "cerca") {
            texto.append("\nEs un costo cercano. El gas final puede variar.")
        }
        texto.append("\n")
    }
    // A single line labelled "Voto" on network "paseo" with no amount reads "Voto", "Red paseo", a
    // blank line, then the total. The network name is printed raw, not passed through
    // networkLabel.
    texto.append("\nTotal ").append(quote.optString("total"))
    texto.append("\n\nLa red cobra el gas al escribir.")
    return texto.toString()
}

/// Título que ve una persona, no el método crudo de la red. Un método desconocido se presenta
/// como "Aprobar ...".
internal fun approvalTitle(method: String): String = when (method) {
    "eth_requestAccounts", "wallet_requestPermissions" -> "Conectar este sitio"
    "personal_sign", "eth_sign", "eth_signTypedData", "eth_signTypedData_v4" -> "Firmar un mensaje"
    "jalvenex_keySign" -> "Firmar con la FIEL"
    "eth_sendTransaction", "eth_signTransaction" -> "Enviar una transacción"
    "vc.import", "jalvenex_saveCredential" -> "Guardar una credencial"
    "jalvenex_requestCredential" -> "Compartir una credencial"
    else -> "Aprobar $method"
}

/**
 * Only exactly 1 takes the singular; 0 reads "0 datos compartidos".
 */
internal fun sharedLine(n: Int) =
    if (n == 1) "1 dato compartido" else "$n datos compartidos"

/// `0x` + 64 dígitos no se lee; `0x6d75…c7d1` sí, y para comprobar alcanza. El dato no cambia:
/// solo se muestra truncado.
fun shortDid(did: String): String {
    // Only the last segment is shortened; the method prefix before it stays as is.
    val id = did.substringAfterLast(":")
    return when {
        // A 14-character id such as "0x123456789abc" passes the length check, but shortHash
        // returns it whole because it has only 12 hex digits.
        id.startsWith("0x") && id.length > 12 -> did.substringBeforeLast(":") + ":" + shortHash(id)
        else -> did
    }
}

internal fun shortHash(hex: String): String {
    // Ids with 16 or fewer hex digits come back unchanged, prefix included. Longer ones keep their
    // first 8 and last 6 digits.
    val h = hex.removePrefix("0x")
    return if (h.length <= 16) hex else "0x${h.take(8)}…${h.takeLast(6)}"
}

/// La verificación que ve la persona. Aunque [jwtValid] sea verdadero, también revisa el estado on
/// chain y la vigencia del pase: el motivo importa cuando la firma es válida pero el acceso no debe
/// permitirse.
internal fun formatVerify(result: JSONObject): String {
    val parts = mutableListOf<String>()
    // The signature line always comes first, even when other lines follow.
    parts += if (result.optBoolean("jwtValid")) "Firma válida" else "Firma no válida"
    // The error line is skipped when the field is absent or holds JSON null, which optString reads
    // as "null".
    result.optString("error").takeIf { it.isNotEmpty() && it != "null" }?.let { parts += it }
    // An unknown status is shown verbatim.
    result.optString("onChainStatus").takeIf { it.isNotEmpty() }?.let { chain ->
        val human = when (chain) {
            "Active" -> "activa"
            "Revoked" -> "revocada"
            "None" -> "no anclada"
            else -> chain
        }
        parts += "En la cadena: $human"
    }
    // Only a "day" claim triggers the expiry check; credentials without one get no expiry line.
    val day = result.optJSONObject("claims")?.optString("day").orEmpty()
    if (day.isNotEmpty() && dayPassExpired(day)) parts += "El pase ya venció."
    return parts.joinToString("\n")
}

/// Una frase que se entienda, no un código de la librería: quien lee `RepeatedChar` no sabe qué
/// hacer, quien lee "No uses el mismo carácter repetido" sí.
internal fun secretIssueText(issues: List<PasswordIssue>, pin: Boolean): String {
    // In PIN mode the issue list is ignored and one fixed rule text is returned.
    if (pin) return "El PIN debe tener de 4 a 8 dígitos y no ser todos iguales"
    return when {
        // Issues are checked in this priority, so a short, all-digit password reports only the
        // length problem.
        PasswordIssue.TooShort in issues -> "Mínimo 8 caracteres"
        PasswordIssue.OnlyDigits in issues -> "Mezcla letras, o elige PIN"
        PasswordIssue.RepeatedChar in issues -> "No uses el mismo carácter repetido"
        else -> "Contraseña demasiado débil"
    }
}

internal fun humanError(t: Throwable): String {
    // A null message falls back to the exception's simple class name.
    val message = t.message ?: t.javaClass.simpleName
    return when (t) {
        // La biblioteca nativa no cargó: se muestra con su mensaje.
        is UnsatisfiedLinkError -> "No se pudo cargar la criptografía del teléfono ($message)"
        else -> message
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  La app
// ─────────────────────────────────────────────────────────────────────────────

/**
 * The one activity. It owns the wallet file (the same wallet.json that DoorService reads), the
 * secrets while the wallet is open, and the root screen.
 */
class MainActivity : ComponentActivity() {
    val store: WalletStore by lazy { WalletStore(File(filesDir, "wallet.json")) }

    /** The wallet file as last loaded or saved; Compose-observable. */
    var wallet: WalletFile by mutableStateOf(WalletFile())
        private set

    /** Rises after each action that writes to the chain, so the home reads balance and name again. */
    var homeTick: Int by mutableStateOf(0)
        private set

    /** Subject of a request link that came in, for the alta tab; Compose-observable. */
    var issueSubject: String by mutableStateOf("")

    /** The unlocked secrets, or null while the wallet is locked; Compose-observable. */
    var secrets: VaultSecrets? by mutableStateOf(null)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wallet = store.load()
        DoorSession.onCredential = { wallet = store.load(); incomingDelivery++ }
        setContent { MaterialTheme(colorScheme = CiGo.scheme) { AuraRoot(this) } }
        readLink(intent?.dataString)
    }

    /** Saves a new identity sealed with its password or PIN (secret), and opens the wallet with it. */
    fun saveIdentity(identity: PublicIdentity, vault: EncryptedVault, unlocked: VaultSecrets, secret: String, pinLength: Int) {
        val settings = wallet.settings.copy(
            secretKind = if (pinLength > 0) "pin" else "password",
            pinLength = pinLength,
        )
        save(wallet.copy(identity = identity, vault = vault, settings = settings))
        secrets = unlocked
        sealSecret = secret
        armDoor()
    }

    /** Opens the vault; a wrong secret throws WrongPasswordException. */
    fun unlock(secret: String) {
        val vault = store.load().also { wallet = it }.vault ?: error("No hay bóveda")
        secrets = decryptSecrets(vault, secret)
        sealSecret = secret
        armDoor()
    }

    fun lock() {
        secrets = null
        sealSecret = null
        DoorSession.clear()
    }

    /** The secret that opened the vault, kept while it is open so the official key can be sealed with it. */
    private var sealSecret: String? = null

    fun save(next: WalletFile) {
        store.save(next)
        wallet = next
        armDoor()
    }

    /** Rises each time DoorService stores a credential delivered over NFC (the entrega tab). */
    var incomingDelivery: Int by mutableStateOf(0)
        private set

    /** Arms the NFC card with the key and the credential doorCredential picks, while the wallet is open. */
    fun armDoor() {
        val key = secrets?.privateKey ?: return
        val best = doorCredential(wallet.credentials)
        DoorSession.arm(key, best?.credHash.orEmpty(), best?.jwt.orEmpty())
    }

    /**
     * Runs one ActionRunner action on the wallet as it is on disk, blocking; called from worker
     * threads. The address is the open identity's, the one whose secrets sign. What the run
     * changed (credentials, known nodes, settings) is saved afterwards.
     */
    fun runAction(action: String, payload: JSONObject = JSONObject()): JSONObject {
        val before = store.load()
        val credentials = before.credentials.toMutableList()
        val nodes = before.knownNodes.toMutableList()
        var settings = before.settings
        val result = ActionRunner(
            EthRpc(before.settings.rpcUrl), before.settings, { secrets }, { wallet.identity?.address }, credentials,
            { address, name -> nodes.removeAll { it.first.equals(address, true) }; nodes += address to name },
            { settings = it },
        ).run(action, payload)
        if (result.has("tx") || result.has("txHash")) homeTick++
        if (credentials != before.credentials || nodes != before.knownNodes || settings != before.settings) {
            synchronized(this) {
                save(store.load().copy(credentials = credentials, knownNodes = nodes, settings = settings))
            }
        }
        return result
    }

    /** The name published for [address] ("did.name"), or the short DID when there is none. */
    fun publishedName(address: String, did: String): String =
        runCatching { runAction("did.name", JSONObject().put("address", address)).optString("name") }
            .getOrDefault("").ifBlank { shortDid(did) }

    /** Published names by the lowercased identifier after a DID's last ':', as identityLabel reads them. */
    fun loadNames(ids: List<String>): Map<String, String> =
        ids.map { it.substringAfterLast(":").trim().lowercase() }.filter { it.startsWith("0x") }.distinct()
            .mapNotNull { id ->
                runCatching { runAction("did.name", JSONObject().put("address", id)).optString("name") }
                    .getOrNull()?.takeIf { it.isNotBlank() }?.let { id to it }
            }.toMap()

    /** Puts (or with null removes) the official key in the vault, sealed again with the vault's own secret. */
    fun keepOfficialKey(key: OfficialKey?) {
        val open = secrets ?: error("La bóveda está cerrada.")
        val secret = sealSecret ?: error("Abre Aura con tu contraseña para guardar la llave.")
        val next = open.copy(officialKey = key)
        save(wallet.copy(vault = encryptSecrets(next, secret, wallet.settings.secretKind == "pin")))
        secrets = next
    }

    /** A thing offered by link or tap, shown in Cosas' barter tab; each offer raises incomingBarter. */
    var offeredThing: Cosa? by mutableStateOf(null)
    var incomingBarter: Int by mutableStateOf(0)

    /** The contact with its public card: published name ("did.name") and profile fields ("did.services"). Blocking; may throw. */
    fun enrichContact(c: Contacto): Contacto {
        val did = c.did.ifBlank { formatDid(wallet.settings.network, c.address) }
        val name = runAction("did.name", JSONObject().put("address", c.address)).optString("name")
        val services = runAction("did.services", JSONObject().put("did", did)).optJSONArray("services") ?: JSONArray()
        var bio = c.bio
        val fields = c.fields.toMutableList()
        for (i in 0 until services.length()) {
            val svc = services.optJSONObject(i) ?: continue
            val page = svc.optJSONObject("serviceEndpoint")
            val more = if (page != null) parseProfile(page).let { p -> bio = p.bio.ifBlank { bio }; p.links.map { it.label to it.href } }
            else listOf(svc.optString("name").ifBlank { svc.optString("type") } to svc.optString("serviceEndpoint"))
            more.filter { (k, v) -> k.isNotBlank() && v.isNotBlank() && fields.none { it.second == v } }.forEach { fields += it }
        }
        return c.copy(name = name.ifBlank { c.name }, did = did, bio = bio, fields = fields)
    }

    companion object {
        /** Stores [c] in the agenda (replacing the one with its address only when [replace]) and resets the form. */
        fun agendaKeep(
            file: File, rows: MutableState<List<Contacto>>, writing: MutableState<Boolean>, editAddress: MutableState<String>,
            sharing: MutableState<Boolean>, note: MutableState<String>, c: Contacto, replace: Boolean,
        ) {
            val at = rows.value.indexOfFirst { it.address.equals(c.address, true) }
            if (at >= 0 && !replace) { note.value = "${rows.value[at].name} ya está en tu agenda."; return }
            val next = if (at >= 0) rows.value.toMutableList().also { it[at] = c } else rows.value + c
            saveContacts(file, next)
            rows.value = next
            writing.value = false
            editAddress.value = ""
            sharing.value = false
            note.value = if (at >= 0) "" else "${c.name} quedó en tu agenda."
        }
    }

    /** The quotePlans shape that feeText reads, for an on-chain request waiting for approval. */
    fun quotePending(p: PendingRequest): JSONObject = when (p.method) {
        "eth_sendTransaction" -> {
            val tx = p.params.optJSONObject(0) ?: JSONObject()
            runAction("wallet.quote", JSONObject().put("to", tx.optString("to")).put("label", approvalTitle(p.method))
                .put("data", tx.optString("data", "0x")).put("value", tx.optString("value", "0")).put("valueKind", "envio"))
        }
        "jalvenex_action" -> {
            val quote = when (val action = p.params.optString(0)) {
                "civic.open" -> "civic.quote"
                "civic.cast" -> "civic.quoteCast"
                "vc.anchor" -> "vc.quoteAnchor"
                "vc.revoke" -> "vc.quoteRevoke"
                else -> throw IllegalArgumentException("Sin cotización para $action")
            }
            runAction(quote, p.params.optJSONObject(1) ?: JSONObject())
        }
        else -> throw IllegalArgumentException("Sin cotización para ${p.method}")
    }

    /** Every minute from the watch loop, off the main thread: a notice for each new call the holder can vote in. */
    fun watchVotes() = thread { avisarVotos(this) }
    // ── dApps: links, the request router and the approvals ──

    /** The live browser page, where page answers go. */
    var web: WebView? = null

    /** The request the approval dialog shows, or null; Compose-observable. */
    var asking: PendingRequest? by mutableStateOf(null)
        private set

    /** Rises when a link opens the web tab on [webUrl], and when the bridge saves a credential. */
    var openWeb: Int by mutableStateOf(0)
        private set
    var webUrl: String = ""
        private set
    var inbound: Int by mutableStateOf(0)
        private set

    /** What waits for the answer of a permission prompt (request code 61). */
    var onPermitted: (() -> Unit)? = null

    private val queue get() = (application as AuraApp).queue

    fun askLocation() = requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 61)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 61) onPermitted?.also { onPermitted = null }?.invoke()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readLink(intent.dataString)
    }

    override fun onResume() {
        super.onResume()
        pump()
    }

    /** aura://, https://wallet.example/aura and wc: links: pairing, the web tab, or the router. */
    fun readLink(link: String?) {
        val p = link?.let { runCatching { parseAuraLink(it) }.getOrNull() } ?: return
        when (p.method) {
            "wc_pair" -> WalletConnectBridge.pair(p.params.getString(0)) { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
            "open" -> {
                webUrl = (0 until p.params.length()).map { p.params.getJSONObject(it).optString("url") }.firstOrNull { it.isNotBlank() }.orEmpty()
                openWeb++
            }
            else -> { queue.enqueue(p); pump() }
        }
    }

    /** A page's request: answered at once when safe, else held for approval. */
    fun onRequest(id: String, method: String, params: String, origin: String) {
        val list = runCatching { JSONArray(params) }.getOrDefault(JSONArray())
        queue.enqueue(PendingRequest(id = id, origin = origin, method = method, params = list))
        pump()
    }

    /** Answers the queue's safe entries at once (WalletConnect queues every request) and shows the first one left. */
    fun pump() {
        val next = synchronized(queue) {
            queue.pending.filter { it.method != "wc_session_proposal" && !isSensitive(it.method, it.params) }
                .forEach { queue.take(it.id); thread { answer(it) } }
            queue.peek()
        }
        runOnUiThread { asking = next }
    }

    /** The approval dialog's answer: an approved request runs and is logged, a refused one gets 4001. */
    fun decide(p: PendingRequest, approved: Boolean) {
        queue.take(p.id)
        if (!approved) reply(p, null, "4001: Solicitud rechazada")
        else thread {
            answer(p)
            recordSession(File(filesDir, "usos.json"), p.method, p.origin)
            if (p.method.endsWith("saveCredential")) inbound++
        }
        pump()
    }

    private fun answer(p: PendingRequest) {
        val result = runCatching { bridgeResult(this, p) }
        reply(p, result.getOrNull().let { if (it is String) JSONObject.quote(it) else JSONObject.wrap(it).toString() },
            result.exceptionOrNull()?.let(::humanError))
    }

    /** Sends an answer back to the WalletConnect session the request came from, or to the page. */
    private fun reply(p: PendingRequest, resultJson: String?, error: String?) {
        val topic = p.wcTopic
        val id = p.wcRequestId
        when {
            topic == null || id == null -> deliverToPage(web, p.id, resultJson, error)
            error != null -> WalletConnectBridge.respondError(topic, id, error)
            else -> WalletConnectBridge.respond(topic, id, resultJson ?: "null")
        }
    }

    /** Checks [origin]'s did-configuration; a verified origin is kept as a TrustedSite for 30 days. */
    fun checkSite(origin: String): DomainCheck {
        val check = fetchDomainLinkage(origin)
        if (check.ok) synchronized(this) {
            val now = Instant.now()
            val site = TrustedSite(origin, check.issuerDid.orEmpty(), now.toString(), now.plus(Duration.ofDays(30)).toString())
            val current = store.load()
            save(current.copy(trustedSites = current.trustedSites.filterNot { it.origin == origin } + site))
        }
        return check
    }

    /** Sent and received moves (Movimientos.kt). */
    val movesFile: File get() = File(filesDir, "movimientos.json")

    /** Rises when the moves file changes; Compose-observable. */
    var moveTick: Int by mutableStateOf(0)

    /** Looks for new incoming payments on a worker thread and saves them to [movesFile]. */
    fun watchPayments() {
        if (secrets != null) loadIncomingMovimientos(movesFile, this, mutableStateOf(emptyList()), mutableStateOf(true))
    }

    /** One pass of the chain watch (vigilarCadena) off the main thread, while the app is open. */
    suspend fun watchChain() {
        withContext(Dispatchers.IO) { runCatching { vigilarCadena(this@MainActivity) } }
    }
}

/** The root: the opening, then the gate until the wallet opens, then the sections. */
@Composable
fun AuraRoot(activity: MainActivity) {
    val opening = remember { mutableStateOf(true) }
    val trail = remember { mutableStateOf(listOf("inicio")) }
    val tab = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { auraRootOpening(opening) }
    LaunchedEffect(activity.incomingBarter) { auraRootBarterEffect(activity.incomingBarter, trail, tab) }
    val watching = activity.secrets != null
    LaunchedEffect(watching) { auraRootWatchLoop(watching, activity) }
    when {
        opening.value -> Opening()
        activity.secrets == null -> AuraGate(activity)
        else -> AuraHome(activity, trail, tab)
    }
}

/** Create or import an identity and seal it, or open the one the wallet holds. */
@Composable
private fun AuraGate(activity: MainActivity) {
    val settings = activity.wallet.settings
    var step by remember { mutableStateOf(if (activity.wallet.identity == null) "inicio" else "abrir") }
    var pending by remember { mutableStateOf<AuraIdentity?>(null) }
    var pin by remember { mutableStateOf(settings.secretKind == "pin") }
    var secret by remember { mutableStateOf("") }
    var words by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Key derivation and the vault's PBKDF2 are slow: they run off the main thread.
    fun slow(work: () -> Unit) {
        busy = true
        error = ""
        scope.launch {
            try {
                withContext(Dispatchers.Default) { work() }
            } catch (_: WrongPasswordException) {
                error = if (pin) "PIN incorrecto" else "Contraseña incorrecta"
                secret = ""
            } catch (t: Throwable) {
                error = humanError(t)
            }
            busy = false
        }
    }
    fun seal() {
        val issues = passwordIssues(secret, pin)
        if (issues.isNotEmpty()) { error = secretIssueText(issues, pin); return }
        val id = pending ?: return
        val chosen = secret
        slow {
            val vault = encryptSecrets(id.secrets, chosen, pin)
            activity.runOnUiThread { activity.saveIdentity(id.public, vault, id.secrets, chosen, if (pin) chosen.length else 0) }
        }
    }
    fun open(code: String) = slow { activity.unlock(code) }

    if (busy && step == "abrir") {
        BoxWithConstraints(Modifier.fillMaxSize().background(CiGo.canvas), contentAlignment = Alignment.Center) {
            GateLambdas.gateBackground(this)
        }
        return
    }
    if (busy) {
        GateBackdrop { GateLambdas.gateContent() }
        return
    }
    GateBackdrop {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            when (step) {
                "inicio" -> {
                    GateTitle("Aura", "Tu identidad, en tu teléfono", "Crea una identidad nueva o trae la que ya tienes.")
                    GateButton("Crear identidad", { slow { pending = createIdentity(settings.network); step = "palabras" } })
                    GateGhost("Importar") { step = "importar" }
                }
                "palabras" -> {
                    GateTitle("Paso 1 de 2", "Anota tus palabras", "Son la única forma de recuperar tu identidad.")
                    WordCard(pending?.secrets?.mnemonic.orEmpty())
                    GateButton("Ya las anoté", { step = "secreto" })
                }
                "importar" -> {
                    GateTitle("Importar", "Trae tu identidad", "Escribe tus palabras o tu llave privada.")
                    NightField(words, { words = it }, "Palabras o llave privada", secret = false, minLines = 3)
                    Button(onClick = { words = words.trimEnd().substringBeforeLast(" ", "") }, content = GateLambdas.backspaceLabel)
                    GateButton("Importar", {
                        val raw = words.trim()
                        slow {
                            // A key is 64 hex digits, with or without 0x; anything else is a phrase.
                            pending = if (raw.removePrefix("0x").matches(Regex("[0-9a-fA-F]{64}")))
                                importPrivateKey(raw, settings.network) else importMnemonic(raw, settings.network)
                            step = "secreto"
                        }
                    })
                    GateGhost("Volver") { step = "inicio" }
                }
                "secreto" -> {
                    if (pin) {
                        IosPin("Elige un PIN", "De 4 a 8 dígitos", secret, maxOf(4, secret.length), 8, error, busy,
                            { secret = it; error = "" }, { seal() }, autoSubmit = false)
                    } else {
                        GateTitle("Paso 2 de 2", "Elige una contraseña", "Abre Aura en este teléfono.")
                        SecretField(secret, { secret = it; error = "" }, "Contraseña", false)
                        if (error.isNotBlank()) Text(error, color = Color(0xFFFFB4B4))
                        Button(onClick = { seal() }, content = GateLambdas.listoLabel)
                    }
                    GateGhost(if (pin) "Usar contraseña" else "Usar PIN") { pin = !pin; secret = ""; error = "" }
                }
                else -> if (pin) {
                    IosPin("Abre Aura", "", secret, settings.pinLength, settings.pinLength, error, busy,
                        { secret = it; error = "" }, { open(it) }, autoSubmit = true)
                } else {
                    GateTitle("Aura", "Abre tu identidad", "")
                    SecretField(secret, { secret = it; error = "" }, "Contraseña", false)
                    if (error.isNotBlank()) Text(error, color = Color(0xFFFFB4B4))
                    Button(onClick = { open(secret) }, content = GateLambdas.listoLabel)
                }
            }
        }
    }
}

/** The open wallet: the section at the top of [trail]; back returns along the trail. */
@Composable
private fun AuraHome(activity: MainActivity, trail: MutableState<List<String>>, tab: MutableState<String>) {
    BackHandler(trail.value != listOf("inicio")) { trail.value = trail.value.dropLast(1).ifEmpty { listOf("inicio") } }
    LaunchedEffect(activity.openWeb) { auraOpenWeb(activity.openWeb, trail, tab) }
    LaunchedEffect(activity.inbound) { auraOpenCreds(activity.inbound, tab) }
    // A section opened as a tab of inicio (auraOpenCreds, auraRootArrivedEffect) goes on the trail.
    LaunchedEffect(tab.value) {
        if (trail.value.last() == "inicio" && tab.value in setOf("creds", "cosas")) { trail.value = trail.value + tab.value; tab.value = "" }
    }
    // Incoming request links, deliveries and challenges: each counter opens its creds tab.
    val alta = remember { mutableStateOf(0) }
    val presentando = remember { mutableStateOf(0) }
    LaunchedEffect(alta.value) { auraRootAltaEffect(alta.value, trail, tab) }
    LaunchedEffect(activity.incomingDelivery) { auraRootDeliveryEffect(activity.incomingDelivery, trail, tab) }
    LaunchedEffect(presentando.value) { auraRootPresentingEffect(presentando.value, trail, tab) }
    Surface(Modifier.fillMaxSize(), color = CiGo.canvas) {
        // Once opened, the browser stays composed, its page loaded, while another tab shows.
        if (tab.value == "web" || activity.web != null) DappHost(activity, tab, hidden = tab.value != "web")
        // Each section starts at its top.
        val scroll = remember(trail.value.last()) { ScrollState(0) }
        if (tab.value != "web") Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (trail.value.last()) {
                "creds" -> Creds(activity, trail, tab, alta, presentando)
                "votos" -> Votos(activity)
                "cosas" -> Cosas(activity, trail, tab)
                "agenda" -> Agenda(activity, trail)
                "papeles" -> Papeles(activity, trail)
                "llaves" -> Llaves(activity, trail)
                "web" -> LaunchedEffect(Unit) { auraOpenWeb(1, trail, tab) }
                "movimientos" -> MovimientosSection(activity)
                "comunidad" -> ComunidadSection(activity)
                "ajustes" -> AjustesSection(activity)
                "boletos" -> BoletosSeccion(activity, tab)
                else -> Inicio(activity, trail)
            }
        }
        activity.asking?.let { ApprovalDialog(activity, it) }
    }
}

/** The sections the home leads into: name, title and Marca icon. */
private val secciones: List<Triple<String, String, ImageVector>> = listOf(
    Triple("creds", "Credenciales", Marca.pasaporte),
    Triple("votos", "Votaciones", Marca.votar),
    Triple("cosas", "Cosas", Marca.codigo),
    Triple("agenda", "Agenda", Marca.agenda),
    Triple("papeles", "Papeles", Marca.carpeta),
    Triple("llaves", "Llaves", Marca.verificar),
    Triple("web", "Navegador", Marca.globo),
    Triple("movimientos", "Movimientos", Marca.cartera),
    Triple("comunidad", "Comunidad", Marca.nodos),
    Triple("ajustes", "Ajustes y respaldo", Marca.persona),
    Triple("boletos", "Boletos", Marca.boleto),
)

/** Inicio: connection, balance and published name, and the way into each section. */
@Composable
private fun Inicio(activity: MainActivity, trail: MutableState<List<String>>) {
    val link = remember { mutableStateOf("Conectando…") }
    val balance = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    LaunchedEffect(activity.wallet.settings, activity.homeTick) {
        refreshHome(activity.wallet, activity, activity.wallet.identity, link, balance, name)
    }
    Text(name.value.ifBlank { shortDid(activity.wallet.identity?.did.orEmpty()) }, style = MaterialTheme.typography.headlineSmall)
    Text(link.value)
    Text(balance.value, style = MaterialTheme.typography.titleLarge)
    secciones.forEach { (section, title, icon) ->
        TextButton(onClick = { trail.value = trail.value + section }) {
            Icon(icon, contentDescription = null)
            Text(title, Modifier.padding(start = 12.dp))
        }
    }
    TextButton(onClick = { activity.lock() }) { Text("Bloquear") }
}
