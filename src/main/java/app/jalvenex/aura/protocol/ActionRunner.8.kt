/*
 * Checks a JSON proof payload and builds a JSON result of separate pass/fail flags and error
 * texts; it does not return a single verdict. verifyDocument is the entry for document proofs: it
 * rejects a wrong kind or a missing message or signature, then sends RSA-SHA256 or
 * "jalvenex:documento:fiel:" proofs to verifyFielDocument. Other proofs go through a JWT
 * credential, a personal signature by the subject's address, a status lookup and an anchor
 * transaction. Both document paths emit the same result keys, so callers read them the same way.
 * verifyPayload stands apart and answers only "valid" for a bare signature.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.personalSignedBy
import app.jalvenex.aura.identity.verifySubstrate
import org.json.JSONObject
import org.web3j.utils.Numeric

// Routines that check signed payloads, FIEL document proofs and document proofs,
// and build their result objects.
class ActionRunner {

    /**
     * Scheme defaults to secp256k1 and encoding to utf8. Any failure while decoding or verifying
     * becomes false, so the result always holds a boolean "valid".
     */
    private fun verifyPayload(payload: JSONObject): JSONObject {
        val scheme = payload.optString("scheme", "secp256k1")
        val rawMsg = payload.optString("message")
        val encoding = payload.optString("encoding", "utf8")
        val sig = payload.optString("signature")
        val signer = payload.optString("addressOrPublicKey")
        val ok = try {
            when (scheme) {
                "secp256k1" -> {
                    val msgBytes = if (encoding == "hex") Numeric.hexStringToByteArray(rawMsg) else rawMsg.toByteArray(Charsets.UTF_8)
                    personalSignedBy(msgBytes, sig, signer)
                }
                "ed25519", "sr25519" -> {
                    // ISO_8859_1 maps each byte to exactly one char. For example, hex "ff" becomes
                    // byte 0xFF and then char U+00FF, so the decoded bytes survive being passed to
                    // verifySubstrate as a String.
                    val msg = if (encoding == "hex") String(Numeric.hexStringToByteArray(rawMsg), Charsets.ISO_8859_1) else rawMsg
                    verifySubstrate(scheme, signer, msg, sig)
                }
                else -> false
            }
        } catch (_: Exception) {
            // Malformed hex or a signature check that throws counts as an invalid signature, not
            // as an error.
            false
        }
        return JSONObject().put("valid", ok)
    }

    /**
     * Reads the signer's credential hash and the file hash from the message, in either the V1 form
     * or the legacy form. It then checks the embedded certificate and the anchor transaction
     * separately, and reports each outcome as its own flag.
     */
    private fun verifyFielDocument(payload: JSONObject): JSONObject {
        val rawMsg = payload.optString("message")
        val sig = payload.optString("signature")
        // Both hashes are lowercased and stripped of "0x", so "0xAB" and "ab" compare equal.
        val fileHash = payload.optString("sha256").lowercase().removePrefix("0x")
        val fileTested = payload.optString("fileHash").lowercase().removePrefix("0x")
        val fileChecked = payload.optBoolean("fileChecked")
        val cred = payload.optString("certificate")
        val signedV1 = parseDocumentV1(rawMsg)
        val legacy = rawMsg.split(":")
        // Legacy messages are accepted only when V1 parsing fails and there are exactly five colon
        // fields. For example, "jalvenex:documento:fiel:abc:123" gives credHash "abc" and hash
        // "123"; one extra colon rejects it.
        val legacyOk = signedV1 == null && legacy.size == 5 && legacy[0] == "jalvenex" && legacy[1] == "documento" && legacy[2] == "fiel"
        val messageOk = signedV1?.scheme == "rsa-sha256" || legacyOk
        val credHash = if (signedV1?.scheme == "rsa-sha256") signedV1.signer else if (legacyOk) legacy[3] else ""
        val hash = if (signedV1?.scheme == "rsa-sha256") signedV1.hash else if (legacyOk) legacy[4] else ""
        // A file match needs the file to have been checked and a non-blank tested hash. That hash
        // must equal both the hash inside the message and the payload's sha256.
        val match = fileChecked && fileTested.isNotBlank() && fileTested.equals(hash, true) && fileTested.equals(fileHash, true)
        var subject = ""
        var credentialCode = ""
        var credentialValid = false
        var credentialError = ""
        // Without a certificate, credentialValid stays false and the reason goes to jwtError.
        if (cred.isBlank()) {
            credentialError = "La prueba no trae el certificado."
        } else try {
            val x509 = certificateFacts(cred)
            credentialCode = x509.first
            subject = x509.second
            // The signature over the message's UTF-8 bytes is checked only when the certificate's
            // first fact equals credHash, case-insensitively. Otherwise signatureOk stays false
            // without an error text.
            if (credentialCode.equals(credHash, true)) credentialValid = verifyOfficial(cred, rawMsg.toByteArray(Charsets.UTF_8), sig)
        } catch (e: Throwable) {
            // Throwable is caught, so any certificate failure is reported as text instead of
            // aborting the whole result.
            credentialError = e.message ?: "No pude leer el certificado."
        }
        val anchor = payload.optString("tx")
        var txOk = false
        var txWhen = 0L
        var txBlock = 0L
        var txError = ""
        val owner = payload.optString("holder")
        if (anchor.isBlank()) txError = "Esta prueba no trae ancla." else try {
            val result = readAnchor(anchor)
            txWhen = result.optLong("chainAt")
            txBlock = result.optLong("block")
            val writer = result.optString("from")
            val text = result.optString("input")
            // A blank holder accepts any writer.
            val mine = owner.isBlank() || writer.equals(owner, true)
            txOk = result.optBoolean("ok") && text == rawMsg && mine
            // The first failing check picks the text. For example, found, ok, matching input and
            // writer but chainAt 0 gives txOk true at first, then "El bloque no trae hora." resets
            // it to false below.
            txError = when {
                !result.optBoolean("found") -> "No encontré esa transacción en Paseo."
                !result.optBoolean("ok") -> "La transacción no quedó aceptada."
                text != rawMsg -> "La transacción no lleva esta huella."
                !mine -> "La transacción la escribió otra cuenta."
                txWhen <= 0L -> "El bloque no trae hora."
                else -> ""
            }
            if (txError.isNotBlank()) txOk = false
        } catch (e: Throwable) {
            txError = e.message ?: "No se pudo leer la transacción."
        }
        // For example, "jalvenex:sat:v1" yields "sat". Without "jalvenex:", substringAfter keeps the
        // whole string, so "x:y" yields "x". A blank result falls back to "FIEL".
        val fielTag = payload.optString("schema").substringAfter("jalvenex:").substringBefore(":")
        // JWT-only keys are fixed to false or empty here. messageOk requires a recognised format,
        // the message hash equal to sha256, and the certificate's first fact equal to credHash.
        return JSONObject()
            .put("fiel", true)
            .put("fielSubject", subject)
            .put("fielKind", fielTag.ifBlank { "FIEL" })
            .put("hasCredential", cred.isNotBlank())
            .put("jwtValid", false)
            .put("jwtError", credentialError)
            .put("onChainStatus", "")
            .put("chainStatusError", "")
            .put("credHash", credHash)
            .put("schemaKey", payload.optString("schema"))
            .put("issuerDid", "")
            .put("subjectDid", "")
            .put("claims", JSONObject().put("subject", subject).put("fingerprint", credentialCode))
            .put("fileChecked", fileChecked)
            .put("fileMatch", match)
            .put("messageOk", messageOk && hash.equals(fileHash, true) && credentialCode.equals(credHash, true))
            .put("signatureOk", credentialValid)
            .put("anchorOk", txOk)
            .put("block", txBlock)
            .put("chainAt", txWhen)
            .put("anchorError", txError)
    }

    private fun verifyDocument(payload: JSONObject): JSONObject {
        val kind = payload.optString("kind")
        // require throws IllegalArgumentException with this message. A blank kind is allowed.
        require(kind.isBlank() || kind == "cigo-documento" || kind == "documento") { "Ese archivo no es una prueba de documento." }
        val rawMsg = payload.optString("message")
        val sig = payload.optString("signature")
        require(rawMsg.isNotBlank() && sig.isNotBlank()) { "La prueba no trae la firma." }
        val signedV1 = parseDocumentV1(rawMsg)
        // Any one of three signs routes to the FIEL path: a V1 rsa-sha256 message, a payload
        // scheme of rsa-sha256, or the legacy FIEL prefix.
        if (signedV1?.scheme == "rsa-sha256" || payload.optString("scheme") == "rsa-sha256" || rawMsg.startsWith("jalvenex:documento:fiel:")) return verifyFielDocument(payload)
        val fileHash = payload.optString("sha256").lowercase().removePrefix("0x")
        val fileTested = payload.optString("fileHash").lowercase().removePrefix("0x")
        val fileChecked = payload.optBoolean("fileChecked")
        val jwt = payload.optString("credential")
        // With no credential, claims is null, which forces jwtValid, messageOk and signatureOk to
        // false and skips the status lookup.
        val claims = if (jwt.isBlank()) null else verifyJwt(jwt)
        val senderV1 = signedV1?.scheme == "secp256k1"
        // Legacy form is "jalvenex:documento:<sender>:<hash>", split at the last colon. For
        // example, "jalvenex:documento:a:b:ff" gives sender "a:b" and hash "ff".
        val legacy = signedV1 == null && rawMsg.startsWith("jalvenex:documento:") && rawMsg.removePrefix("jalvenex:documento:").contains(":")
        val senderOk = senderV1 || legacy
        val tail = rawMsg.removePrefix("jalvenex:documento:")
        val sender = when {
            senderV1 -> signedV1?.signer ?: ""
            legacy -> tail.substringBeforeLast(":")
            else -> ""
        }
        val hash = when {
            senderV1 -> signedV1?.hash ?: ""
            legacy -> tail.substringAfterLast(":")
            else -> ""
        }
        val match = fileChecked && fileTested.isNotBlank() && fileTested.equals(hash, true) && fileTested.equals(fileHash, true)
        // The message's sender must equal the credential's credHash, and its hash must equal the
        // payload sha256.
        val messageOk = claims?.valid == true && senderOk && sender.equals(claims.credHash, true) && hash.equals(fileHash, true)
        // Keeps the segment after the last colon: "a:b:0xabc" gives "0xabc". Only a "0x" value
        // counts as an address for the signature and writer checks.
        val did = claims?.subjectDid?.substringAfterLast(":") ?: ""
        val who = did.startsWith("0x")
        // runCatching turns a throwing signature check into false.
        val signatureOk = claims?.valid == true && who && runCatching { personalSignedBy(rawMsg.toByteArray(Charsets.UTF_8), sig, did) }.getOrDefault(false)
        var statusError = ""
        // Status -1 means the credential was invalid, had no hash, or the lookup failed. The
        // lookup's error text is kept in statusError.
        val status = if (claims?.valid == true && claims.credHash.isNotEmpty()) try {
            onChainStatus(claims.credHash)
        } catch (e: Throwable) {
            statusError = e.message ?: "No se pudo consultar la credencial."
            -1
        } else -1
        val anchor = payload.optString("tx")
        var txOk = false
        var txWhen = 0L
        var txBlock = 0L
        var txError = ""
        if (anchor.isBlank()) txError = "Esta prueba no trae ancla." else try {
            val result = readAnchor(anchor)
            txWhen = result.optLong("chainAt")
            txBlock = result.optLong("block")
            val found = result.optBoolean("found")
            val okResult = result.optBoolean("ok")
            val text = result.optString("input")
            val writer = result.optString("from")
            // The writer is compared only when the subject yielded a "0x" address; otherwise any
            // writer passes.
            val the = !who || writer.equals(did, true)
            txOk = okResult && text == rawMsg && the
            txError = when {
                !found -> "No encontré esa transacción en Paseo."
                !okResult -> "La transacción no quedó aceptada."
                text != rawMsg -> "La transacción no lleva esta huella."
                !the -> "La transacción la escribió otra cuenta."
                txWhen <= 0L -> "El bloque no trae hora."
                else -> ""
            }
            if (txError.isNotBlank()) txOk = false
        } catch (e: Throwable) {
            txError = e.message ?: "No se pudo leer la transacción."
        }
        // A status index picks its label from STATUS_LABELS, falling back to the number as text;
        // -1 gives an empty string. Claims are rebuilt from their text, so the result holds its
        // own JSONObject.
        return JSONObject()
            .put("hasCredential", jwt.isNotBlank())
            .put("jwtValid", claims?.valid == true)
            .put("jwtError", claims?.error ?: "")
            .put("onChainStatus", if (status >= 0) STATUS_LABELS.getOrElse(status) { status.toString() } else "")
            .put("chainStatusError", statusError)
            .put("credHash", claims?.credHash ?: "")
            .put("schemaKey", claims?.schemaKey ?: "")
            .put("issuerDid", claims?.issuerDid ?: "")
            .put("subjectDid", claims?.subjectDid ?: "")
            .put("claims", if (claims?.valid == true) JSONObject(claims.claims.toString()) else JSONObject())
            .put("fileChecked", fileChecked)
            .put("fileMatch", match)
            .put("messageOk", messageOk)
            .put("signatureOk", signatureOk)
            .put("anchorOk", txOk)
            .put("block", txBlock)
            .put("chainAt", txWhen)
            .put("anchorError", txError)
    }
}
