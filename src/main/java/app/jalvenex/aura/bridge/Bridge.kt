package app.jalvenex.aura.bridge

import app.jalvenex.aura.identity.es256kSignedBy
import app.jalvenex.aura.protocol.peekJwt
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

// Lados puros del puente AURA: clasificacion de metodos sensibles,
// normalizacion de origenes, verificacion de DomainLinkage, URL de request
// al host y parseo de links.

const val AURA_HOST = "https://wallet.example/aura"
const val NEEDS_APPROVAL = "AURA_NEEDS_APPROVAL"

private val SENSITIVE_METHODS = setOf(
    "wallet_getCredentials",
    "jalvenex_requestSession",
    "jalvenex_saveCredential",
    "wallet_saveCredential",
    "jalvenex_requestCredential",
    "wallet_requestCredential",
    "jalvenex_proveComplianceGate",
    "jalvenex_keySign",
    "personal_sign",
    "eth_sendTransaction",
)

// jalvenex_action solo es no sensible si la accion es de lectura; cualquier
// otra accion (o una vacia) es sensible por defecto.
val SAFE_ACTIONS = setOf(
    "did.resolve", "name.resolve", "vc.verify", "rpc.ping",
    "wallet.addresses", "sign.verify", "attester.isAuthorized",
)

/** true si el metodo (o la accion de jalvenex_action) es sensible. */
fun isSensitive(method: String, params: JSONArray = JSONArray()): Boolean {
    if (method in SENSITIVE_METHODS) return true
    if (method == "jalvenex_action") {
        val action = if (params.length() == 0) "" else params.optString(0)
        return action.isEmpty() || action !in SAFE_ACTIONS
    }
    return false
}

/** Origin scheme://host[:puerto]; null si no pudo parsearse.
 *  El puerto solo se conserva si viene explicito. */
fun normalizeOrigin(input: String): String? = try {
    val u = URI(input)
    if (u.scheme == null || u.host == null) null
    else u.scheme + "://" + u.host + (if (u.port == -1) "" else ":" + u.port)
} catch (_: Exception) { null }

fun isLocalhost(origin: String): Boolean {
    val host = URI(origin).host
    return host == "localhost" || host == "127.0.0.1"
}

/** URLs well-known en orden de prueba: bajo el primer segmento de ruta
 *  (si no parece un fichero) y despues en la raiz del origen (salvo en
 *  github.io con ruta). */
fun wellKnownUrls(origin: String, pathname: String? = null): List<String> {
    val out = LinkedHashSet<String>()
    val segs = (pathname ?: "").split("/").filter { it.isNotEmpty() }
    segs.firstOrNull()?.takeIf { !it.contains(".") }?.let { seg ->
        out.add("$origin/$seg/.well-known/did-configuration.json")
    }
    if (!origin.contains(".github.io") || segs.isEmpty()) {
        out.add("$origin/.well-known/did-configuration.json")
    }
    return out.toList()
}

/** Verificacion de DomainLinkage (sin HTTP): tipo del VC, vinculo con
 *  el origen de la pagina, issuer==subject y firma ES256K sobre el
 *  signing input contra la clave del DID issuer. */
fun verifyDomainLinkageJwt(jwt: String, pageOrigin: String, allowHttp: Boolean = false): DomainCheck {
    val page = normalizeOrigin(pageOrigin) ?: return DomainCheck(false, error = "Invalid page origin")
    if (!allowHttp && !isLocalhost(page) && !page.startsWith("https:"))
        return DomainCheck(false, error = "Non-localhost origin must use https")
    val view = peekJwt(jwt)
    if (!view.valid) return DomainCheck(false, error = view.error)
    // --- re-decodifica el payload para leer los campos del VC ---
    val parts = jwt.split(".")
    val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
    val vc = payload.optJSONObject("vc") ?: return DomainCheck(false, error = "sin vc")
    val types = vc.optJSONArray("type") ?: JSONArray()
    val hasLinkageType = (0 until types.length()).map { types.getString(it) }.contains("DomainLinkageCredential")
    if (!hasLinkageType) return DomainCheck(false, error = "VC type must include DomainLinkageCredential")
    val subject = vc.optJSONObject("credentialSubject")
    val subjectOrigin = subject?.optString("origin") ?: return DomainCheck(false, error = "Missing credentialSubject.origin")
    if (normalizeOrigin(subjectOrigin) != page)
        return DomainCheck(false, view.issuerDid, "credentialSubject.origin does not match page origin")
    if (!view.issuerDid.equals(view.subjectDid, ignoreCase = true))
        return DomainCheck(false, error = "issuer must equal credentialSubject.id")
    val pub = view.issuerDid.substringAfterLast(":")
    if (!es256kSignedBy("${parts[0]}.${parts[1]}", parts[2], pub))
        return DomainCheck(false, view.issuerDid, "Signature verification failed")
    return DomainCheck(true, issuerDid = view.issuerDid)
}

/** Descarga .well-known/did-configuration.json (15s de timeout por URL,
 *  en el orden de wellKnownUrls) y verifica cada DomainLinkage de
 *  linked_dids; devuelve el primero valido o el ultimo error. */
fun fetchDomainLinkage(origin: String, pathname: String? = null): DomainCheck {
    var lastError: String? = "well-known not found"
    for (url in wellKnownUrls(origin, pathname)) {
        try {
            val conn = URI.create(url).toURL().openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("accept", "application/json")
            if (conn.responseCode !in 200..299) {
                lastError = "well-known HTTP ${conn.responseCode} ($url)"
                continue
            }
            val body = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
            val linked = body.optJSONArray("linked_dids") ?: JSONArray()
            if (linked.length() == 0) {
                lastError = "did-configuration.json missing linked_dids"
                continue
            }
            var sawLinkage = false
            for (i in 0 until linked.length()) {
                val jwt = linkageJwt(linked.get(i))
                if (jwt.isEmpty()) continue
                sawLinkage = true
                val check = verifyDomainLinkageJwt(jwt, origin)
                if (check.ok) return check
                check.error?.let { lastError = it }
            }
            if (!sawLinkage) lastError = "No DomainLinkage JWT found in linked_dids"
        } catch (e: Exception) {
            lastError = e.message ?: continue
        }
    }
    return DomainCheck(false, error = lastError)
}

/** JWT del linked_dids: string JWT directa, o objeto con jwt/proof.jwt. */
fun linkageJwt(entry: Any): String = when (entry) {
    is String -> if (entry.count { it == '.' } == 2) entry else ""
    is JSONObject -> {
        val direct = entry.optString("jwt")
        if (direct.count { it == '.' } == 2) direct
        else entry.optJSONObject("proof")?.optString("jwt").orEmpty().let { if (it.count { c -> c == '.' } == 2) it else "" }
    }
    else -> ""
}

/** URL de request al host con los params codificados. */
fun auraRequestUrl(method: String, origin: String, extra: Map<String, String> = emptyMap()): String {
    val qs = buildString {
        append("method=").append(URLEncoder.encode(method, "UTF-8"))
        append("&origin=").append(URLEncoder.encode(origin, "UTF-8"))
        for ((k, v) in extra) append("&").append(URLEncoder.encode(k, "UTF-8"))
            .append("=").append(URLEncoder.encode(v, "UTF-8"))
    }
    return "$AURA_HOST/request?$qs"
}

/** Link `aura://`, link universal /aura o `wc:` (pairing WalletConnect);
 *  null si no es ninguno de ellos. */
fun parseAuraLink(uri: String): PendingRequest? {
    val u = URI(uri)
    val isAura = u.scheme == "aura" ||
        (u.scheme == "https" && u.host == "wallet.example" &&
            (u.path ?: "").startsWith("/aura"))
    if (!isAura && u.scheme != "wc") return null

    if (u.scheme == "wc") {
        return PendingRequest(
            origin = "walletconnect", method = "wc_pair",
            params = JSONArray().put(uri),
        )
    }
    val params = u.rawQuery
        ?.split("&")
        ?.mapNotNull { kv ->
            val eq = kv.split("=", limit = 2)
            if (eq.size == 2)
                URLDecoder.decode(eq[0], "UTF-8") to URLDecoder.decode(eq[1], "UTF-8")
            else null
        }
        ?.toMap()
        ?: return PendingRequest(
            origin = "", method = "open",
        )

    val method = params["method"] ?: "open"
    val origin = params["origin"] ?: ""
    val rest = params
        .filterKeys { it != "method" && it != "origin" }
        .map { JSONObject().put(it.key, it.value) }
    return PendingRequest(
        origin = origin, method = method, params = JSONArray(rest),
    )
}
