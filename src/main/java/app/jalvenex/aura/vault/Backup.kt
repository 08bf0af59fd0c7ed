/*
 * Builds, encrypts and restores a backup of an identity. backupPlain serializes the words, key,
 * network, identity, credentials and optional arrays into a JSON string. sealBackup encrypts that
 * string with a password through encryptBlob and wraps the cipher parameters in an outer JSON.
 * openBackup reverses the steps: it checks the tag, rebuilds an EncryptedVault, decrypts it, and
 * hands the text to parseBackup, which checks the tag and words again.
 */
package app.jalvenex.aura.vault

import org.json.JSONArray
import org.json.JSONObject

/**
 * Both the inner plain JSON and the outer sealed container carry this same tag, and both readers
 * reject any other value.
 */
const val BACKUP_KIND = "cigo-respaldo"

/** Construye el JSON plano de un respaldo (identidad, credenciales, recibos, llave oficial,
 *  piezas, contactos y papeles). Normaliza y valida las palabras: sin palabras no hay respaldo posible. */
fun backupPlain(mnemonic: String, privateKey: String, network: String,
                identity: PublicIdentity, credentials: List<StoredCredential>,
                receipts: JSONArray = JSONArray(),
                officialKey: OfficialKey? = null,
                pieces: JSONArray = JSONArray(),
                contacts: JSONArray = JSONArray(),
                papers: JSONArray = JSONArray()): String {
    // Trimming means the stored words never keep surrounding whitespace, and input that is only
    // whitespace fails the require with IllegalArgumentException.
    val mn = mnemonic.trim()
    require(mn.isNotEmpty()) { "Esta identidad no tiene las palabras." }
    val creds = JSONArray().apply { credentials.forEach { put(credentialJson(it)) } }
    return JSONObject()
        .put("kind", BACKUP_KIND)
        .put("mnemonic", mn)
        .put("privateKey", privateKey)
        .put("network", network)
        .put("identity", identityJson(identity))
        .put("credentials", creds)
        .put("receipts", receipts)
        .put("pieces", pieces)
        .put("contacts", contacts)
        .put("papers", papers)
        .apply {
            // The official key is written only when present, and parseBackup reads a missing key
            // back as null.
            if (officialKey != null) put("officialKey", JSONObject()
                .put("kind", officialKey.kind).put("certificatePem", officialKey.certificatePem)
                .put("pkcs8", officialKey.pkcs8).put("subject", officialKey.subject)
                .put("issuer", officialKey.issuer).put("serial", officialKey.serial)
                .put("fingerprint", officialKey.fingerprint).put("notBefore", officialKey.notBefore)
                .put("notAfter", officialKey.notAfter))
        }
        .toString()
}

/** Lee un JSON plano de respaldo de vuelta a su contenido. Acepta también respaldos sin
 *  piezas, contactos ni papeles (quedan en null). Lanza IllegalArgumentException si no es un respaldo de CiGo. */
fun parseBackup(plain: String): BackupContents {
    val o = JSONObject(plain)
    // optString yields an empty string when "kind" is missing, so a JSON file without the tag is
    // also rejected here.
    require(o.optString("kind") == BACKUP_KIND) { "Este archivo no es un respaldo de CiGo." }
    val mnemonic = o.optString("mnemonic").trim()
    require(mnemonic.isNotEmpty()) { "Este respaldo no tiene las palabras." }
    val credsArr = o.optJSONArray("credentials") ?: JSONArray()
    return BackupContents(
        mnemonic = mnemonic,
        privateKey = o.optString("privateKey"),
        network = o.optString("network", "paseo").ifBlank { "paseo" },
        identity = identityOf(o.getJSONObject("identity")),
        credentials = (0 until credsArr.length()).map { credentialOf(credsArr.getJSONObject(it)) },
        receipts = o.optJSONArray("receipts") ?: JSONArray(),
        officialKey = officialFromBackup(o.optJSONObject("officialKey")),
        pieces = if (o.has("pieces")) o.optJSONArray("pieces") ?: JSONArray() else null,
        contacts = if (o.has("contacts")) o.optJSONArray("contacts") ?: JSONArray() else null,
        papers = if (o.has("papers")) o.optJSONArray("papers") ?: JSONArray() else null,
    )
}

private fun officialFromBackup(j: JSONObject?): OfficialKey? {
    if (j == null) return null
    val pkcs8 = j.optString("pkcs8"); val cert = j.optString("certificatePem")
    // A key lacking either the private part or the certificate is dropped as a whole and never
    // returned partially filled.
    if (pkcs8.isBlank() || cert.isBlank()) return null
    return OfficialKey(j.optString("kind", "FIEL").ifBlank { "FIEL" }, cert, pkcs8,
        j.optString("subject"), j.optString("issuer"), j.optString("serial"),
        j.optString("fingerprint"), j.optString("notBefore"), j.optString("notAfter"))
}

/** Cifra el respaldo con frase clave y lo envuelve en un contenedor JSON con los
 *  parámetros del cifrado (kdf, cifra, iteraciones, sal, iv y datos). */
fun sealBackup(plain: String, password: String): String {
    // The text is encoded as UTF-8, matching the decoding in openBackup. The output is
    // pretty-printed with an indent of 2.
    val vault = encryptBlob(plain.toByteArray(Charsets.UTF_8), password)
    return JSONObject()
        .put("kind", BACKUP_KIND)
        .put("v", vault.v)
        .put("kdf", vault.kdf)
        .put("cipher", vault.cipher)
        .put("iterations", vault.iterations)
        .put("salt", vault.salt)
        .put("iv", vault.iv)
        .put("data", vault.data)
        .toString(2)
}

/** Abre un respaldo cifrado: descifra con la frase clave y parsea. Lanza
 *  WrongPasswordException si la frase clave no es la correcta. */
fun openBackup(fileText: String, password: String): BackupContents {
    val o = JSONObject(fileText)
    require(o.optString("kind") == BACKUP_KIND) { "Este archivo no es un respaldo de CiGo." }
    // v, kdf and cipher fall back to the same values as EncryptedVault's defaults. Iterations,
    // salt, iv and data are required, and getInt or getString throw JSONException when they are
    // absent.
    val vault = EncryptedVault(
        v = o.optInt("v", VAULT_VERSION),
        kdf = o.optString("kdf", "PBKDF2-SHA256"),
        cipher = o.optString("cipher", "AES-GCM"),
        iterations = o.getInt("iterations"),
        salt = o.getString("salt"),
        iv = o.getString("iv"),
        data = o.getString("data"),
    )
    // The decrypted bytes still go through parseBackup, so a payload that decrypts but lacks the
    // inner tag or the words is rejected.
    val plain = decryptBlob(vault, password).toString(Charsets.UTF_8)
    return parseBackup(plain)
}
