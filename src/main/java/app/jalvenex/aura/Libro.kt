/*
 * Converts the app's records (papers with their signatures, things with their event history,
 * contacts) to and from JSON files, and builds or reads compact base64 links for sharing things
 * and contacts. Every loader treats a missing file, a malformed line or an incomplete row as
 * absent and skips it instead of failing. Each writer emits the same keys its loader reads, so a
 * save followed by a load gives back the same fields. Status text is normalised through
 * estadoLegible on every read, and that is what lets mergeHechos recognise the same event arriving
 * from different sources.
 */
package app.jalvenex.aura

import android.util.Base64
import app.jalvenex.aura.protocol.parseDocumentV1
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Firmante declarado en el mensaje: statement v1, formato fiel o prefijo jalvenex:documento:. */
fun signerOf(message: String): String {
    // A parsed v1 statement always wins, even when the message also carries one of the prefixes
    // checked below.
    parseDocumentV1(message)?.let { return it.signer }
    if (message.startsWith("jalvenex:documento:fiel:")) {
        val parts = message.split(":")
        // The fiel form must split into exactly five colon-separated parts, and the signer is the
        // fourth; with any other count the message falls through to the generic prefix below,
        // because it also starts with "jalvenex:documento:".
        if (parts.size == 5) return parts[3]
    }
    if (message.startsWith("jalvenex:documento:")) {
        val rest = message.removePrefix("jalvenex:documento:")
        // The signer is everything before the last colon, so it may contain colons itself: for
        // rest "a:b:c" it returns "a:b". The cut > 0 check rejects an empty signer.
        val cut = rest.lastIndexOf(':')
        if (cut > 0) return rest.substring(0, cut)
    }
    // An empty result means no signer was found; firmasOfProof relies on this through ifBlank to
    // fall back to the credential.
    return ""
}

/**
 * Returns the raw JSON rows, using the same filter as loadPapers but in file order and with every
 * key kept, including "file".
 */
fun papersIndex(file: File): JSONArray {
    val out = JSONArray()
    if (file.exists()) file.readLines().forEach { line ->
        val row = runCatching { JSONObject(line) }.getOrNull() ?: return@forEach
        if (row.optString("kind") != "documento") return@forEach
        row.optString("sha256").takeIf { it.isNotBlank() } ?: return@forEach
        out.put(row)
    }
    return out
}

/**
 * Rewrites the whole file from rows with one JSON object per line, every key kept, "file" too.
 */
fun writePapers(file: File, rows: JSONArray) {
    file.parentFile?.mkdirs()
    buildString {
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            if (row.optString("kind") != "documento") continue
            row.optString("sha256").takeIf { it.isNotBlank() } ?: continue
            append(row.toString()).append('\n')
        }
    }.let(file::writeText)
}

/**
 * Reads one JSON object per line and reverses the result, so the last line written comes first.
 * Absent names default to "Archivo", absent schemes to "secp256k1", and absent numbers to 0
 * through optLong.
 */
fun loadPapers(file: File): List<Papel> {
    if (!file.exists()) return emptyList()
    return file.readLines().mapNotNull { line ->
        val row = runCatching { JSONObject(line) }.getOrNull() ?: return@mapNotNull null
        if (row.optString("kind") != "documento") return@mapNotNull null
        val sha = row.optString("sha256").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        Papel(
            name = row.optString("name").ifBlank { "Archivo" },
            sha256 = sha,
            credential = row.optString("credential"),
            schema = row.optString("schema"),
            message = row.optString("message"),
            signature = row.optString("signature"),
            tx = row.optString("tx"),
            at = row.optLong("at"),
            size = row.optLong("size"),
            mime = row.optString("mime"),
            file = row.optString("file"),
            scheme = row.optString("scheme").ifBlank { "secp256k1" },
            certificate = row.optString("certificate"),
            holder = row.optString("holder"),
            firmas = readFirmas(row),
        )
    }.reversed()
}

/**
 * Returns an empty list when "firmas" is absent. Entries missing either message or signature are
 * dropped, so a stored signature is never half-filled.
 */
fun readFirmas(row: JSONObject): List<Firma> {
    val rows = row.optJSONArray("firmas") ?: return emptyList()
    return buildList {
        for (index in 0 until rows.length()) {
            val firma = rows.optJSONObject(index) ?: continue
            val message = firma.optString("message")
            val signature = firma.optString("signature")
            if (message.isBlank() || signature.isBlank()) continue
            add(
                Firma(
                    message = message,
                    signature = signature,
                    scheme = firma.optString("scheme").ifBlank { "secp256k1" },
                    tx = firma.optString("tx"),
                    credential = firma.optString("credential"),
                    schema = firma.optString("schema"),
                    certificate = firma.optString("certificate"),
                    holder = firma.optString("holder"),
                    at = firma.optLong("at"),
                    jwt = firma.optString("jwt"),
                ),
            )
        }
    }
}

/**
 * Requires at least one signature, because first() throws on an empty list. The flat top-level
 * fields copy the first signature, so a row still carries them for papersIndex consumers, while
 * the "firmas" array holds them all for readFirmas.
 */
fun paperRecord(paper: Papel): JSONObject {
    val first = paper.todas().first()
    val firmas = JSONArray()
    paper.todas().forEach { firma ->
        firmas.put(
            JSONObject()
                .put("message", firma.message).put("signature", firma.signature)
                .put("scheme", firma.scheme).put("tx", firma.tx)
                .put("credential", firma.credential).put("schema", firma.schema)
                .put("certificate", firma.certificate).put("holder", firma.holder)
                .put("at", firma.at).put("jwt", firma.jwt),
        )
    }
    return JSONObject()
        .put("kind", "documento")
        .put("name", paper.name)
        .put("sha256", paper.sha256)
        .put("size", paper.size)
        .put("mime", paper.mime)
        .put("file", paper.file)
        .put("credential", first.credential)
        .put("schema", first.schema)
        .put("scheme", first.scheme)
        .put("certificate", first.certificate)
        .put("holder", first.holder)
        .put("message", first.message)
        .put("signature", first.signature)
        .put("tx", first.tx)
        .put("at", first.at)
        .put("firmas", firmas)
}

/** Firmas de una prueba: la lista `signatures` o, si falta, los campos de la raíz. */
fun firmasOfProof(proof: JSONObject): List<Firma> {
    // The "signatures" array is used only when it has at least one entry; an empty array falls
    // back to the root fields below.
    val rows = proof.optJSONArray("signatures")
    if (rows != null && rows.length() > 0) {
        return buildList {
            for (index in 0 until rows.length()) {
                val firma = rows.optJSONObject(index) ?: continue
                val message = firma.optString("message")
                val signature = firma.optString("signature")
                if (message.isBlank() || signature.isBlank()) continue
                val cred = firma.optString("credential")
                // A credential containing a dot is taken to be the JWT itself; otherwise the
                // entry's own "jwt" field is used.
                val jwt = if (cred.contains('.')) cred else firma.optString("jwt")
                // The credential comes from the signer declared in the message. Only when no
                // signer is found does it fall back to the raw credential, and only if no JWT was
                // found. For example, with an unrecognised message, credential "abc" and a blank
                // jwt field, credential becomes "abc".
                add(
                    Firma(
                        message = message,
                        signature = signature,
                        scheme = firma.optString("scheme").ifBlank { "secp256k1" },
                        tx = firma.optString("tx"),
                        credential = signerOf(message).ifBlank { if (jwt.isBlank()) cred else "" },
                        schema = firma.optString("schema"),
                        certificate = firma.optString("certificate"),
                        holder = firma.optString("holder"),
                        at = firma.optLong("at"),
                        jwt = jwt,
                    ),
                )
            }
        }
    }
    // In the root fallback the JWT is taken only from a dotted credential, never from a "jwt" key,
    // and "at" is not read.
    val message = proof.optString("message")
    val signature = proof.optString("signature")
    if (message.isBlank() || signature.isBlank()) return emptyList()
    val cred = proof.optString("credential")
    val jwt = if (cred.contains('.')) cred else ""
    return listOf(
        Firma(
            message = message,
            signature = signature,
            scheme = proof.optString("scheme").ifBlank { "secp256k1" },
            tx = proof.optString("tx"),
            credential = signerOf(message).ifBlank { if (jwt.isBlank()) cred else "" },
            schema = proof.optString("schema"),
            certificate = proof.optString("certificate"),
            holder = proof.optString("holder"),
            jwt = jwt,
        ),
    )
}

/**
 * Accepts only trimmed text with the prefix and a non-blank body. Decoding or JSON failures return
 * null, and a decoded object without both id and name is rejected.
 */
fun cosaFromLink(text: String): Cosa? {
    val body = text.trim().takeIf { it.startsWith("cigo:cosa:") }?.removePrefix("cigo:cosa:")?.takeIf { it.isNotBlank() } ?: return null
    val row = runCatching {
        JSONObject(String(Base64.decode(body, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
    }.getOrNull() ?: return null
    val id = row.optString("id")
    val name = row.optString("name")
    if (id.isBlank() || name.isBlank()) return null
    return Cosa(
        id = id,
        name = name,
        detail = row.optString("detail"),
        owner = row.optString("owner"),
        tx = row.optString("tx"),
        at = row.optLong("at"),
        status = row.optString("status").ifBlank { "Conmigo" },
        photo = "",
        hechos = readHechos(row.optJSONArray("hechos")),
        doc = row.optString("doc"),
        until = row.optString("until"),
    )
}

/**
 * Every text field is truncated (note 120, who 40, name 80, detail 240, doc 180, until 40) to keep
 * the link short. The photo is never included, which is why cosaFromLink sets it to empty. doc and
 * until are written only when non-blank.
 */
private fun packCosa(thing: Cosa, trail: List<Hecho>): String {
    val hs = JSONArray()
    for (x in trail) hs.put(
        JSONObject()
            .put("at", x.at).put("status", x.status)
            .put("note", x.note.take(120)).put("who", x.who.take(40))
            .put("tx", x.tx),
    )
    val o = JSONObject()
        .put("id", thing.id).put("name", thing.name.take(80)).put("detail", thing.detail.take(240))
        .put("status", thing.status).put("owner", thing.owner).put("tx", thing.tx).put("at", thing.at)
        .put("hechos", hs)
    if (thing.doc.isNotBlank()) o.put("doc", thing.doc.take(180))
    if (thing.until.isNotBlank()) o.put("until", thing.until.take(40))
    return "cigo:cosa:" + Base64.encodeToString(
        o.toString().toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )
}

/** Link portable cigo:cosa: con la historia reciente; descarta los hechos más viejos
 *  hasta que el link quepa en 1200 caracteres. */
fun cosaLink(thing: Cosa): String {
    // Starts from the eight newest events and re-encodes after dropping the oldest each time. For
    // example, if eight events give 1350 characters it retries with seven, and so on. If the link
    // is still over 1200 characters with no events left, it is returned anyway.
    var trail = thing.hechos.takeLast(8)
    var s = packCosa(thing, trail)
    while (s.length > 1200 && trail.isNotEmpty()) {
        trail = trail.drop(1)
        s = packCosa(thing, trail)
    }
    return s
}

/** Link portable cigo:persona:: JSON en base64 URL-safe, sin red. */
fun personaLink(person: Contacto): String {
    val f = JSONArray()
    // At most 12 fields go into the link, with labels cut to 40 characters and values to 180;
    // address and did are never truncated.
    person.fields.take(12).forEach { (k, v) -> f.put(JSONObject().put("label", k.take(40)).put("value", v.take(180))) }
    val o = JSONObject()
        .put("name", person.name.take(80)).put("address", person.address).put("did", person.did)
        .put("bio", person.bio.take(240)).put("fields", f)
    return "cigo:persona:" + Base64.encodeToString(
        o.toString().toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )
}

/**
 * Accepts three inputs in turn: a cigo:persona: link, raw JSON starting with "{", or any text that
 * contains an address.
 */
fun personaFrom(text: String): Contacto? {
    val body = text.trim()
    val row = when {
        body.startsWith("cigo:persona:") -> runCatching {
            JSONObject(String(Base64.decode(body.removePrefix("cigo:persona:"), Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
        }.getOrNull()
        body.startsWith("{") -> runCatching { JSONObject(body) }.getOrNull()
        else -> null
    }
    if (row != null) {
        // "evm" is accepted as an alias for the address. matches requires the whole string to be
        // 0x followed by exactly 40 hex digits, otherwise the contact is rejected.
        val address = row.optString("address").ifBlank { row.optString("evm") }
        if (!address.matches(Regex("0x[0-9a-fA-F]{40}"))) return null
        // The fallback chain is name, then title, then "Contacto".
        val name = row.optString("name").ifBlank { row.optString("title") }.ifBlank { "Contacto" }
        // The normalised name and address are written back into the row because contactoDe reads
        // only those keys.
        row.put("name", name).put("address", address)
        return contactoDe(row)
    }
    // Sin JSON, toma la primera dirección 0x que aparezca en el texto.
    return Regex("0x[0-9a-fA-F]{40}").find(body)?.let { Contacto("Contacto", it.value) }
}

/**
 * Field pairs with a blank label or value are dropped; other keys default to empty strings through
 * optString.
 */
private fun contactoDe(row: JSONObject): Contacto {
    val fields = mutableListOf<Pair<String, String>>()
    val arr = row.optJSONArray("fields")
    if (arr != null) for (i in 0 until arr.length()) {
        val f = arr.optJSONObject(i) ?: continue
        val k = f.optString("label"); val v = f.optString("value")
        if (k.isNotBlank() && v.isNotBlank()) fields.add(k to v)
    }
    return Contacto(row.optString("name"), row.optString("address"), row.optString("did"), row.optString("bio"), fields)
}

/**
 * The file holds one JSON array. Rows need a non-blank name and an address starting with "0x", a
 * looser check than the full hex pattern in personaFrom.
 */
fun loadContacts(file: File): List<Contacto> {
    if (!file.exists()) return emptyList()
    val arr = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name")
            val address = o.optString("address")
            if (name.isBlank() || !address.startsWith("0x")) continue
            add(contactoDe(o))
        }
    }
}

/**
 * Replaces the whole file with a JSON array in the key layout that loadContacts and contactoDe
 * read back.
 */
fun saveContacts(file: File, rows: List<Contacto>) {
    val arr = JSONArray()
    for (p in rows) {
        val fields = JSONArray()
        for ((k, v) in p.fields) fields.put(JSONObject().put("label", k).put("value", v))
        arr.put(JSONObject().put("name", p.name).put("address", p.address).put("did", p.did).put("bio", p.bio).put("fields", fields))
    }
    file.writeText(arr.toString())
}

/**
 * Rows without an id are skipped, the status defaults to "Conmigo", and the photo is kept, unlike
 * in a shared link.
 */
fun loadThings(file: File): List<Cosa> {
    if (!file.exists()) return emptyList()
    val arr = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
            add(
                Cosa(
                    id = id,
                    name = o.optString("name"),
                    detail = o.optString("detail"),
                    owner = o.optString("owner"),
                    tx = o.optString("tx"),
                    at = o.optLong("at"),
                    status = o.optString("status").ifBlank { "Conmigo" },
                    photo = o.optString("photo"),
                    hechos = readHechos(o.optJSONArray("hechos")),
                    doc = o.optString("doc"),
                    until = o.optString("until"),
                ),
            )
        }
    }
}

/** La fecha puede venir como número de segundos o como texto ISO-8601; si no se entiende, 0. */
private fun parseWhen(raw: String): Long {
    val t = raw.trim()
    if (t.isEmpty()) return 0
    // A numeric string is taken as epoch seconds as it stands. Anything else must parse as an
    // ISO-8601 instant, or the result is 0.
    t.toLongOrNull()?.let { return it }
    return runCatching { Instant.parse(t).epochSecond }.getOrDefault(0L)
}

/**
 * Returns empty for a null array. Events whose normalised status is blank are skipped.
 */
fun readHechos(rows: JSONArray?): List<Hecho> = buildList {
    if (rows == null) return@buildList
    for (i in 0 until rows.length()) {
        val item = rows.optJSONObject(i) ?: continue
        val status = estadoLegible(item.optString("status"))
        if (status.isBlank()) continue
        // optLong gives 0 for a text date, so a positive number is used directly and anything else
        // goes through parseWhen.
        val at = item.optLong("at").takeIf { it > 0 } ?: parseWhen(item.optString("at"))
        add(Hecho(at, status, item.optString("note"), item.optString("who"), item.optString("tx")))
    }
}

/** Une dos historias sin repetir eventos (misma fecha, estado y nota), ordenadas por fecha. */
fun mergeHechos(current: List<Hecho>, incoming: List<Hecho>): List<Hecho> =
    (current + incoming)
        .distinctBy { "${it.at}|${it.status}|${it.note}" }
        .sortedBy { it.at }

/**
 * The key is trimmed, lowercased and has spaces turned into underscores, so "In Progress" maps to
 * "En curso". Unknown values get underscores turned into spaces and a capital first letter, so
 * "on_hold" becomes "On hold". Feeding a result back in gives the same label, because "Con falla"
 * becomes "con_falla", which is unknown and turns back into "Con falla".
 */
fun estadoLegible(raw: String): String = when (raw.trim().lowercase().replace(' ', '_')) {
    "retail_sold" -> "Entregado"
    "entregada" -> "Entregada"
    "devuelta" -> "Devuelta"
    "en_servicio", "servicio" -> "En servicio"
    "in_progress" -> "En curso"
    "conmigo", "active" -> "Conmigo"
    "non_conformant" -> "Con falla"
    "conformant" -> "Reparado"
    else -> raw.trim().replace('_', ' ').replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
}

/**
 * Only three labels have their own slug. Every other label, including "Entregado", "Con falla",
 * "Reparado" and "En curso", becomes "conmigo".
 */
fun estadoSlug(label: String): String = when (label) {
    "Entregada" -> "entregada"
    "Devuelta" -> "devuelta"
    "En servicio" -> "servicio"
    else -> "conmigo"
}

/** Historial de la tienda: los hechos propios del archivo o, si faltan, los eventos EPCIS del recibo. */
fun shopHechos(file: File): List<Hecho> {
    // An unreadable or non-object file gives an empty history.
    if (!file.exists()) return emptyList()
    val o = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return emptyList()
    // The file's own events win whenever there is at least one; EPCIS events are read only when
    // none exist.
    readHechos(o.optJSONArray("hechos")).let { if (it.isNotEmpty()) return it }
    val epcis = o.optJSONObject("receipt")?.optJSONObject("epcis") ?: return emptyList()
    val events = epcis.optJSONObject("epcisBody")?.optJSONArray("eventList") ?: return emptyList()
    return buildList {
        for (i in 0 until events.length()) {
            val ev = events.optJSONObject(i) ?: continue
            // Only the text after the last colon of the disposition is kept, so a value ending in
            // ":in_progress" becomes "En curso". These events have an empty note and tx and a
            // fixed "Mostrador" as who.
            val disp = ev.optString("disposition").substringAfterLast(":")
            val status = estadoLegible(disp)
            if (status.isBlank()) continue
            val at = parseWhen(ev.optString("eventTime"))
            add(Hecho(at, status, "", "Mostrador", ""))
        }
    }
}

/** EPC y documentHash del recibo guardado en el archivo. */
fun thingTrail(file: File): Pair<String, String> {
    // Returns empty strings for each missing part: a missing file, a non-object file, an absent
    // epc or an absent receipt.
    if (!file.exists()) return "" to ""
    val o = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return "" to ""
    return o.optString("epc") to o.optJSONObject("receipt")?.optString("documentHash").orEmpty()
}

/**
 * Overwrites the whole file, keeping the photo and the full-length notes that shared links drop or
 * cut, in the layout that loadThings reads back.
 */
fun saveThings(file: File, rows: List<Cosa>) {
    val arr = JSONArray()
    for (t in rows) arr.put(
        JSONObject()
            .put("id", t.id).put("name", t.name).put("detail", t.detail)
            .put("owner", t.owner).put("tx", t.tx).put("at", t.at).put("status", t.status)
            .put("photo", t.photo).put("doc", t.doc).put("until", t.until)
            .put("hechos", JSONArray().apply {
                t.hechos.forEach { put(JSONObject().put("at", it.at).put("status", it.status).put("note", it.note).put("who", it.who).put("tx", it.tx)) }
            }),
    )
    file.writeText(arr.toString())
}
