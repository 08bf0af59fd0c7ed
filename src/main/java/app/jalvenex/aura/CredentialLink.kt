package app.jalvenex.aura

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject

// =============================================================================
// Enlaces, códigos y QR de credenciales: aquí se arman y se leen.
// =============================================================================

/** Dirección base de los enlaces para compartir una credencial. */
const val CIGO_SHARE_HOST = "https://share.example/cigo"

/** Llave de un dato que sale en una prueba compacta. */
private const val CLAIM_KEY = "[A-Za-z][A-Za-z0-9_]{0,47}"

/** Dirección del sujeto: la dirección de 42 caracteres sola o la que viene
 *  al final de un did. */
fun subjectAddress(raw: String): String {
    val v = raw.trim()
    if (v.startsWith("0x") && v.length == 42) return v
    val did = v.substringAfterLast(':')
    if (did.startsWith("0x") && did.length == 42) return did
    throw IllegalArgumentException("Pon un did:jalvenex o una dirección 0x")
}

/** Dirección de regreso (solo https) que trae un enlace de reto, o "" si no trae. */
fun replyReturn(raw: String): String {
    val v = raw.trim()
    if (!v.contains("cigo/reto")) return ""
    val q = v.substringAfter('?', "").split('&').mapNotNull {
        val kv = it.split('=', limit = 2)
        if (kv.size == 2) URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv[1], "UTF-8") else null
    }.toMap()
    val r = q["return"].orEmpty()
    return if (r.startsWith("https://")) r else ""
}

/** Lee un enlace de reto de verificación (…/cigo/reto?…) o un código de reto
 *  (cigo:reto:…). Devuelve (reto en minúsculas, nombre del puesto) o null si
 *  no era un reto. */
fun parseReto(raw: String): Pair<String, String>? {
    val v = raw.trim()
    val query = when {
        v.contains("cigo/reto") -> v.substringAfter('?', "")
        v.startsWith("cigo:reto:") -> "challenge=" + v.removePrefix("cigo:reto:")
        else -> return null
    }
    val p = query.split('&').mapNotNull {
        val kv = it.split('=', limit = 2)
        if (kv.size == 2) URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv[1], "UTF-8") else null
    }.toMap()
    val q = (p["challenge"] ?: "").removePrefix("0x").lowercase()
    if (!Regex("[0-9a-f]{32}").matches(q)) return null
    val place = p["place"].orEmpty().ifBlank { "Puesto" }
    return q to place
}

/** Lee una prueba de confianza escaneada desde un código compacto. */
fun parseShareQr(raw: String): ShareProof? {
    val v = raw.trim()
    val parts = v.split('|', limit = 2)
    val code = parts[0]
    val metaRaw = parts.getOrElse(1) { "" }
    val match = Regex("^cigo:ok:([0-9a-fA-F]{64}):([0-9a-fA-F]{130}):($CLAIM_KEY(?:,$CLAIM_KEY)*)?(?:~(.*))?$").find(code) ?: return null
    val schemas = match.groupValues[3].split(',').filter { it.isNotBlank() }
    val shown = linkedMapOf<String, String>()
    if (metaRaw.isNotBlank()) {
        metaRaw.split('&').forEach { pair ->
            val kv = pair.split('=', limit = 2)
            if (kv.size == 2) {
                val key = URLDecoder.decode(kv[0], "UTF-8")
                val value = URLDecoder.decode(kv[1], "UTF-8").trim()
                if (Regex(CLAIM_KEY).matches(key) && value.isNotBlank()) shown[key] = value
            }
        }
    }
    URLDecoder.decode(match.groupValues[4], "UTF-8").trim().takeIf { it.isNotBlank() }?.let {
        if (!shown.containsKey("fullName")) shown["fullName"] = it
    }
    return ShareProof(
        "0x" + match.groupValues[1].lowercase(),
        "0x" + match.groupValues[2],
        schemas,
        shown
    )
}

/** Atributos mostrados válidos; si se muestra alguna parte del nombre y la
 *  credencial trae el nombre completo, también "fullName". */
fun disclosedKeys(shown: Collection<String>, claims: JSONObject?): List<String> {
    val disclosed: Set<String> = shown
        .map { it.trim() }
        .filter { Regex(CLAIM_KEY).matches(it) }
        .toMutableSet()
        .apply {
            if (any { it == "fullName" || it == "nombres" || it == "apellido1" || it == "apellido2" } &&
                claims?.optString("fullName")?.isNotBlank() == true
            ) {
                add("fullName")
            }
        }
    return disclosed.toList()
}

fun presentResponse(credHash: String, signature: String, keys: List<String> = emptyList(), name: String = "", claims: JSONObject? = null): String {
    val hash = credHash.removePrefix("0x").lowercase()
    val sig = signature.removePrefix("0x").lowercase()
    val base = "cigo:ok:$hash:$sig"
    val shownKeys = keys
        .map { it.trim() }
        .filter { Regex(CLAIM_KEY).matches(it) }
        .distinct()
        .sorted()
        .joinToString(",")
    val namePart = name.trim().replace(Regex("\\s+"), " ").take(80)
    val maskedName = if (namePart.isNotEmpty() && (shownKeys.isEmpty() || shownKeys.split(",").contains("fullName"))) {
        "~" + URLEncoder.encode(namePart, "UTF-8").replace("+", "%20")
    } else {
        ""
    }
    val code = "$base:$shownKeys$maskedName"
    val payload = discloseQuery(shownKeys.split(',').filter { it.isNotBlank() }, claims)
    return if (payload.isEmpty()) code else "$code|$payload"
}

private fun discloseQuery(keys: List<String>, claims: JSONObject?): String {
    if (claims == null || keys.isEmpty()) return ""
    val wanted = keys.toSet()
    // Atributos que nunca salen con la prueba compacta.
    val excluded = setOf(
        "photo", "logo", "photoHash", "status", "channel", "node", "jurisdictionIds", "presentFromDid"
    )
    return claims.keys().asSequence().sorted()
        .filter { it in wanted && it !in excluded }
        .mapNotNull { k ->
            val v = claims.optString(k).trim()
            if (v.isBlank() || v.length > 180) null
            else "${enc(k)}=${enc(v.take(180))}"
        }
        .joinToString("&")
}

/** Texto del QR de una credencial: solo su hash. */
fun credentialQrText(credHash: String): String =
    "cigo:cred:" + credHash.removePrefix("0x").lowercase()

/**
 * Enlace de solicitud de credencial:
 *   aura://cigo/solicitud?did=…&schema=…
 */
fun requestLink(did: String, schema: String): String =
    "aura://cigo/solicitud?did=${enc(did)}&schema=${enc(schema)}"

/** Enlace para pedir la renovación de una credencial. */
fun renewLink(did: String, schema: String, name: String): String =
    "aura://cigo/renovar?did=${enc(did)}&schema=${enc(schema)}&name=${enc(name)}"

/**
 * Enlace para compartir una credencial.
 * El JWT va en el fragmento (#…), que los navegadores no envían al servidor.
 */
fun shareLink(jwt: String): String =
    "$CIGO_SHARE_HOST#" + jwt.trim()

/**
 * Obtiene el JWT de una credencial: del propio texto (JWT pelado, enlace con
 * fragmento # o enlace con consulta) o, si es una URL http(s), del cuerpo que
 * devuelva ese servidor.
 */
fun resolveClaim(raw: String): String {
    try {
        return extractJwt(raw)                // enlace compacto, JWT pelado…
    } catch (_: IllegalArgumentException) { }
    val v = raw.trim()
    if (!v.startsWith("http://") && !v.startsWith("https://")) {
        throw IllegalArgumentException("Ese código no trae una credencial")
    }
    val conn = (URL(v).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000
        readTimeout = 8000
        instanceFollowRedirects = true
    }
    val body = (if (conn.responseCode in 200..299) conn.inputStream
                else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
    return extractJwt(body)                   // el servidor debe entregar el documento firmado
}

/** Extrae el JWT: el JWT mismo, del fragmento #… del enlace, o de la consulta de un enlace antiguo. */
fun extractJwt(raw: String): String {
    val v = raw.trim().removePrefix(CIGO_SHARE_HOST)
    // JWT pelado.
    if (v.count { it == '.' } == 2 && ' ' !in v && '#' !in v) return v
    // Enlace con el JWT en el fragmento (#…).
    val fragment = URLDecoder.decode(v.substringAfter('#', ""), "UTF-8").trim()
    if (fragment.count { it == '.' } == 2) return fragment
    // Enlace antiguo: la credencial va por consulta.
    val after = v.substringAfter("jwt=", "")
    if (after.isNotEmpty()) {
        val clean = URLDecoder.decode(after.substringBefore('&'), "UTF-8").trim()
        if (clean.count { it == '.' } == 2) return clean
    }
    throw IllegalArgumentException("Ese texto no trae una credencial")
}

/** Lee un enlace de solicitud: aura://cigo/solicitud?did=…&schema=… → (did, schema) */
fun parseRequest(raw: String): Pair<String, String>? {
    val v = raw.trim()
    if (!v.contains("cigo/solicitud") && !v.contains("cigo/renovar")) return null
    val q = v.substringAfter('?', "")
    if (q.isEmpty()) return null
    val p = q.split('&').mapNotNull {
        val kv = it.split('=', limit = 2)
        if (kv.size == 2) URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv[1], "UTF-8") else null
    }.toMap()
    val did = p["did"] ?: return null
    val schema = p["schema"] ?: return null
    if (did.isBlank() || schema.isBlank()) return null
    return did to schema
}

/** QR como imagen, o null si no se pudo generar. */
fun qrBitmapOrNull(text: String): Bitmap? = try {
    qrBitmap(text)
} catch (_: Throwable) {
    null
}

fun qrBitmap(text: String, size: Int = 640): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        for (x in 0 until size) {
            pixels[y * size + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
