/*
 * Turns JSON payloads into contract calls against the DID, name, attester, schema and
 * credential-status registries named in settings, and returns small JSON results. Reads go through
 * rpc.ethCall and writes through send, with calldata built by encode from web3j ABI types.
 * Credential paths sign a JWT with the vault key, make sure the session address is an authorized
 * attester (staking to join if not), anchor the credential hash and then record it in the shared
 * credentials list. prepareIssue and quoteAnchor only price the anchoring, while commitIssue and
 * anchorStored send it; several paths keep the JWT even when anchoring throws.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.formatDid
import app.jalvenex.aura.identity.importMnemonic
import app.jalvenex.aura.identity.schemaIdFromKey
import app.jalvenex.aura.identity.x25519Jwk
import app.jalvenex.aura.vault.AuraSettings
import app.jalvenex.aura.vault.StoredCredential
import app.jalvenex.aura.vault.nowIso
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Uint256

/**
 * Holds the RPC client, the current settings and the caller's credential list; the list is changed
 * in place, so the caller sees every credential stored here.
 */
class ActionRunner(
    private val rpc: EthRpc,
    private var settings: AuraSettings,
    private val credentials: MutableList<StoredCredential>,
) {

    // ----- DID delegates -----

    private fun addDelegate(payload: JSONObject): JSONObject {
        // Defaults to the "svc" delegate type, which asciiBytes32 packs into the bytes32 key the
        // registry receives.
        val delegateType = payload.optString("delegateType", "svc")
        val delegate = payload.getString("delegate")
        // The default validity is 31536000 seconds, that is 365 × 24 × 3600, one year; a
        // non-numeric string makes BigInteger throw before any tx is built.
        val validitySeconds = BigInteger(payload.optString("validitySeconds", "31536000"))
        // The identity argument is always the session address from requireAddress, so this only
        // adds delegates to the caller's own DID.
        val data = encode(
            "addDelegate",
            listOf(
                Address(requireAddress()),
                asciiBytes32(delegateType),
                Address(delegate),
                Uint256(validitySeconds),
            ),
        )
        // The result carries the tx hash and echoes the delegate address.
        return JSONObject()
            .put("tx", send(settings.addresses.didRegistry, data))
            .put("delegate", delegate)
    }

    private fun revokeDelegate(payload: JSONObject): JSONObject {
        val delegateType = payload.optString("delegateType", "svc")
        val delegate = payload.getString("delegate")
        // Uses the same type-and-delegate key as addDelegate, so the delegateType must match the
        // one used when adding.
        val data = encode(
            "revokeDelegate",
            listOf(Address(requireAddress()), asciiBytes32(delegateType), Address(delegate)),
        )
        return JSONObject().put("tx", send(settings.addresses.didRegistry, data))
    }

    // ----- DID verification methods -----

    /**
     * Publishes the authentication and assertion keys (as `blockchainAccountId`)
     * and the public X25519 key agreement key (as a JWK). Each is an attribute
     * "did/vm/<rel>" = JSON string, valid for 100 years.
     */
    private fun publishPurposeKeys(): JSONObject {
        // Publishing requires a vault holding a BIP39 mnemonic, because the purpose keys come from
        // importMnemonic rather than from the stored private key.
        val mnemonic = requireSecrets().mnemonic
            ?: error("did.publishPurposeKeys requiere mnemonic BIP39")
        val identity = importMnemonic(mnemonic, settings.network)
        // The mnemonic's address must equal the session controller, compared ignoring case so
        // checksum casing of the hex address does not matter.
        check(identity.`public`.address.equals(requireAddress(), ignoreCase = true)) {
            "Mnemonic no corresponde al controller de la sesión"
        }
        // A network missing from CHAIN_ID falls back to 0, giving blockchainAccountId values like
        // eip155:0:<address>.
        val chainId = CHAIN_ID[settings.network] ?: 0L
        val did = identity.`public`.did
        val hashes = JSONArray()
        // authentication + assertionMethod: blockchainAccountId (hand-rolled JSON).
        hashes.put(setVm(
            "authentication",
            """{"id":"$did#key-authentication","type":"EcdsaSecp256k1RecoveryMethod2020","blockchainAccountId":"eip155:$chainId:${identity.authentication!!.address}"}""",
        ))
        // Each setVm call is a separate transaction sent in order, so a failure on a later one
        // leaves the earlier attributes already published.
        hashes.put(setVm(
            "assertionMethod",
            """{"id":"$did#key-assertion","type":"EcdsaSecp256k1RecoveryMethod2020","blockchainAccountId":"eip155:$chainId:${identity.assertion!!.address}"}""",
        ))
        // keyAgreement: public X25519 key as a JWK.
        hashes.put(setVm(
            "keyAgreement",
            """{"id":"$did#key-agreement","type":"X25519KeyAgreementKey2020","publicKeyJwk":${x25519Jwk(identity.keyAgreementX25519!!)}}""",
        ))
        // The hashes array holds the three tx hashes in the order authentication, assertionMethod,
        // keyAgreement.
        return JSONObject().put("hashes", hashes).put("did", did)
    }

    /** setAttribute(controller, "did/vm/<relation>", jsonUtf8, 100y). One tx;
     *  returns the tx hash. */
    private fun setVm(rel: String, json: String): String {
        // 100 × 365 × 24 × 60 × 60 = 3,153,600,000 seconds; leap days are not counted.
        val validity = Uint256(BigInteger.valueOf(100L * 365 * 24 * 60 * 60)) // 100 años
        // The name "did/vm/<rel>" becomes the bytes32 key, while the JSON document travels as
        // dynamic bytes in its UTF-8 encoding.
        val data = encode(
            "setAttribute",
            listOf(
                Address(requireAddress()),
                asciiBytes32("did/vm/$rel"),
                DynamicBytes(json.toByteArray(Charsets.UTF_8)),
                validity,
            ),
        )
        return send(settings.addresses.didRegistry, data)
    }

    // ----- Names -----

    private fun releaseName(payload: JSONObject): JSONObject {
        val label = payload.getString("label")
        // The label is ABI-encoded as a string and the release call goes to the name registry.
        val data = encode("release", listOf(Utf8String(label)))
        return JSONObject().put("tx", send(settings.addresses.nameRegistry, data))
    }

    // ----- Nodes -----

    private fun dissolve(payload: JSONObject): JSONObject {
        // The node is a contract address taken from the payload, and the tx is sent to that node
        // directly rather than to a registry.
        val node = payload.getString("node")
        // org.json's optString returns an empty string for a missing key, so an absent or empty
        // residualTo sends the residual to the session address.
        val residualTo = payload.optString("residualTo").ifEmpty { requireAddress() }
        val data = encode("dissolve", listOf(Address(residualTo)))
        return JSONObject().put("tx", send(node, data))
    }

    // ----- Attesters -----

    private fun join(payload: JSONObject): JSONObject {
        // Without schemaKey the jalvenex:EcoTestResult:v1 schema is used; schemaIdFromKey yields
        // the bytes32 id that the stakeAndJoin call below takes.
        val schemaKey = payload.optString("schemaKey", "jalvenex:EcoTestResult:v1")
        val schemaId = schemaIdFromKey(schemaKey)
        // minStake is queried with the zero address as its argument.
        val minStakeCall = encode(
            "minStake",
            listOf(Address("0x0000000000000000000000000000000000000000")),
        )
        // The stake is sent as the tx value; without one, the registry minimum is used.
        val stake = if (payload.has("stake") && payload.optString("stake").isNotEmpty()) {
            // A caller-given stake is parsed as a decimal integer string; for example "1000"
            // stakes exactly 1000, both as argument and as tx value.
            BigInteger(payload.getString("stake"))
        } else {
            // With no stake in the payload, one extra read fetches the registry minimum before the
            // tx is sent.
            readUint(rpc.ethCall(settings.addresses.attesterRegistry, minStakeCall))
        }
        val data = encode(
            "stakeAndJoin",
            listOf(
                bytes32(schemaId),
                Address("0x0000000000000000000000000000000000000000"),
                Uint256(stake),
            ),
        )
        // The same stake goes as the Uint256 argument and as the tx value, so the sender's balance
        // must cover it plus gas.
        val txHash = send(settings.addresses.attesterRegistry, data, stake)
        return JSONObject()
            .put("txHash", txHash)
            .put("schemaId", schemaId)
            .put("stake", stake.toString())
            .put("attester", requireAddress())
    }

    private fun authorized(payload: JSONObject): JSONObject {
        val schemaKey = payload.optString("schemaKey", "jalvenex:EcoTestResult:v1")
        // Checks the given address when one is present, otherwise the session address; this is a
        // read-only eth_call and sends no tx.
        val who = payload.optString("address").ifEmpty { requireAddress() }
        val ok = readBool(
            rpc.ethCall(
                settings.addresses.attesterRegistry,
                encode("isAuthorized", listOf(Address(who), bytes32(schemaIdFromKey(schemaKey)))),
            ),
        )
        return JSONObject().put("authorized", ok).put("schemaKey", schemaKey)
    }

    // ----- Credentials -----

    /** Issues a JWT credential, anchors it (joining as attester only when an
     *  anchor window is given) and stores it. */
    private fun issue(payload: JSONObject, claims: JSONObject, schemaKey: String, type: String?): JSONObject {
        val subject = payload.getString("subject")
        val (jwt, credHash) = issueJwt(requireSecrets().privateKey, settings.network, subject, claims, schemaKey, type)
        // With no window, joining is skipped and anchorCredential still runs with 0 and an empty
        // string; any exception here propagates and nothing is stored.
        val window = anchorWindow(payload)
        if (window != null) {
            ensureAttester(schemaKey)
        }
        val anchorTx =
            anchorCredential(credHash, schemaKey, subject, window?.first ?: 0L, window?.second ?: "")
        // Appended without first removing a credential of the same hash, unlike issueLocal and
        // commitIssue; issuer and subject DIDs are built from the session address and raw subject.
        credentials += StoredCredential(
            id = credHash,
            jwt = jwt,
            credHash = credHash,
            schemaKey = schemaKey,
            issuerDid = formatDid(settings.network, requireAddress()),
            subjectDid = formatDid(settings.network, subject),
            label = payload.optString("label", schemaKey),
            issuedAt = nowIso(),
            anchorTx = anchorTx,
        )
        return JSONObject()
            .put("credHash", credHash)
            .put("jwt", jwt)
            .put("anchorTx", anchorTx)
            .put("schemaKey", schemaKey)
    }

    /** Issues a JWT credential signed with the vault's private key, anchors it
     *  on a best-effort basis and stores it, replacing any with the same hash. */
    private fun issueLocal(payload: JSONObject): JSONObject {
        val schemaKey = payload.getString("schemaKey")
        val credentialType = payload.optString("credentialType").ifEmpty { null }
        val claims = payload.optJSONObject("claims") ?: JSONObject()
        val subject = payload.getString("subject")

        val secrets = requireSecrets()
        // The JWT is signed before any chain call, so it exists even when attester setup or
        // anchoring fails.
        val (jwt, credHash) = issueJwt(secrets.privateKey, settings.network, subject, claims, schemaKey, credentialType)

        // Anchoring is best-effort: a failure is reported in anchorError and the
        // JWT is kept.
        var anchorTx = ""
        var anchorError = ""
        // ensureAttester runs whether or not a window is given, so this may stake and join before
        // anchoring.
        try {
            ensureAttester(schemaKey)
            val window = anchorWindow(payload)
            anchorTx =
                anchorCredential(credHash, schemaKey, subject, window?.first ?: 0L, window?.second ?: "")
        } catch (e: Throwable) {
            // The JWT is already issued; the reason goes into the response.
            anchorError = e.message ?: e.javaClass.simpleName
        }

        // Issuer and subject DIDs are read back from the signed JWT rather than rebuilt from the
        // payload.
        val parsed = peekJwt(jwt)
        // Removing entries with the same hash first keeps one stored copy when a credential with
        // this hash is issued again.
        credentials.removeAll { it.credHash == credHash }
        // An empty anchorTx is stored as null so a failed anchor reads as unanchored, while the
        // response still returns the empty string beside anchorError.
        credentials += StoredCredential(
            id = credHash,
            jwt = jwt,
            credHash = credHash,
            schemaKey = schemaKey,
            issuerDid = parsed.issuerDid,
            subjectDid = parsed.subjectDid,
            label = payload.optString("label", schemaKey),
            issuedAt = nowIso(),
            anchorTx = anchorTx.ifEmpty { null },
        )
        return JSONObject()
            .put("jwt", jwt)
            .put("credHash", credHash)
            .put("anchorTx", anchorTx)
            .put("anchorError", anchorError)
            .put("schemaKey", schemaKey)
            .put("issuerDid", parsed.issuerDid)
            .put("subjectDid", parsed.subjectDid)
    }

    /** Anchors a verified JWT and records the anchor tx on the stored copy, if any. */
    private fun anchorStored(payload: JSONObject): JSONObject {
        val jwt = payload.getString("jwt")
        // The JWT must verify and carry a schema key; otherwise require throws
        // IllegalArgumentException before any chain call.
        val view = verifyJwt(jwt)
        require(view.valid) { view.error ?: "JWT inválido" }
        val schemaKey = view.schemaKey
        require(schemaKey.isNotEmpty()) { "La credencial no trae esquema" }
        // The subject address is the text after the last colon of the subject DID, so a DID ending
        // in :0xabc gives 0xabc.
        val subject = view.subjectDid.substringAfterLast(":")
        ensureAttester(schemaKey)
        val window = anchorWindow(payload)
        val anchorTx =
            anchorCredential(view.credHash, schemaKey, subject, window?.first ?: 0L, window?.second ?: "")
        // Hashes are compared ignoring case; a JWT not in the list is still anchored, and only the
        // stored-copy update is skipped.
        val index = credentials.indexOfFirst { it.credHash.equals(view.credHash, ignoreCase = true) }
        if (index >= 0) {
            // copy replaces the element so that only anchorTx changes on the stored credential.
            credentials[index] = credentials[index].copy(anchorTx = anchorTx)
        }
        return JSONObject()
            .put("anchorTx", anchorTx)
            .put("credHash", view.credHash)
            .put("schemaKey", schemaKey)
    }

    private fun ensureAttester(schemaKey: String) {
        // join gets only a schemaKey, so it stakes the registry's minStake.
        if (!attesterReady(schemaKey)) {
            join(JSONObject().put("schemaKey", schemaKey))
        }
    }

    /** Fails if the schema is not published; otherwise tells whether this
     *  address is an authorized attester for it. */
    private fun attesterReady(schemaKey: String): Boolean {
        val schemaId = schemaIdFromKey(schemaKey)
        // An unpublished schema throws IllegalStateException here, which stops ensureAttester
        // before any stake is sent.
        check(
            readBool(
                rpc.ethCall(
                    settings.addresses.schemaRegistry,
                    encode("schemaExists", listOf(bytes32(schemaId))),
                ),
            ),
        ) { "El esquema $schemaKey no está publicado en el registro" }
        val address = requireAddress()
        return readBool(
            rpc.ethCall(
                settings.addresses.attesterRegistry,
                encode("isAuthorized", listOf(Address(address), bytes32(schemaId))),
            ),
        )
    }

    /** Issues the JWT and quotes its anchoring without sending anything. */
    private fun prepareIssue(payload: JSONObject): JSONObject {
        val schemaKey = payload.getString("schemaKey")
        val credentialType = payload.optString("credentialType").ifEmpty { null }
        val claims = payload.optJSONObject("claims") ?: JSONObject()
        val subject = payload.getString("subject")
        // A fresh JWT is signed here; commitIssue later takes this jwt, schemaKey and subject and
        // anchors the hash peeked from that JWT.
        val (jwt, credHash) =
            issueJwt(requireSecrets().privateKey, settings.network, subject, claims, schemaKey, credentialType)
        val window = anchorWindow(payload)
        // anchorPlans lists the anchoring steps and quotePlans prices them without sending a tx;
        // the JWT fields are added to that same response object.
        return quotePlans(anchorPlans(schemaKey, credHash, subject, window?.first ?: 0L, window?.second ?: ""))
            .put("jwt", jwt)
            .put("schemaKey", schemaKey)
            .put("subject", subject)
            .put("label", payload.optString("label", schemaKey))
            .put("credHash", credHash)
    }

    /** Anchors a prepared JWT on a best-effort basis and stores it. */
    private fun commitIssue(payload: JSONObject): JSONObject {
        val jwt = payload.getString("jwt")
        val schemaKey = payload.getString("schemaKey")
        val subject = payload.getString("subject")
        // peekJwt reads the JWT without the verifyJwt check that anchorStored applies, and its
        // credHash is the one anchored and stored.
        val parsed = peekJwt(jwt)
        var anchorTx = ""
        var anchorError = ""
        // Same best-effort pattern as issueLocal: the credential is stored even when joining or
        // anchoring throws.
        try {
            ensureAttester(schemaKey)
            val window = anchorWindow(payload)
            anchorTx =
                anchorCredential(parsed.credHash, schemaKey, subject, window?.first ?: 0L, window?.second ?: "")
        } catch (e: Throwable) {
            anchorError = e.message ?: e.javaClass.simpleName
            anchorTx = ""
        }
        credentials.removeAll { it.credHash == parsed.credHash }
        credentials += StoredCredential(
            id = parsed.credHash,
            jwt = jwt,
            credHash = parsed.credHash,
            schemaKey = schemaKey,
            issuerDid = parsed.issuerDid,
            subjectDid = parsed.subjectDid,
            label = payload.optString("label", schemaKey),
            issuedAt = nowIso(),
            anchorTx = anchorTx.ifEmpty { null },
        )
        return JSONObject()
            .put("jwt", jwt)
            .put("credHash", parsed.credHash)
            .put("anchorTx", anchorTx)
            .put("anchorError", anchorError)
            .put("schemaKey", schemaKey)
    }

    private fun quoteAnchor(payload: JSONObject): JSONObject {
        val jwt = payload.getString("jwt")
        val view = verifyJwt(jwt)
        require(view.valid) { view.error ?: "JWT inválido" }
        val schemaKey = view.schemaKey
        require(schemaKey.isNotEmpty()) { "La credencial no trae esquema" }
        // Status 1: already anchored, nothing to pay.
        if (onChainStatus(view.credHash) == 1) {
            // The early return skips anchorPlans, so no window or subject is read for an
            // already-anchored hash.
            return JSONObject()
                .put("already", true)
                .put("total", "0.0 PAS")
                .put("network", "0.0 PAS")
                .put("protocol", "0.0 PAS")
                .put("lines", JSONArray())
        }
        val window = anchorWindow(payload)
        // Subject extraction matches anchorStored, so the quote covers the same anchoring that
        // anchorStored would send.
        val subject = view.subjectDid.substringAfterLast(":")
        return quotePlans(anchorPlans(schemaKey, view.credHash, subject, window?.first ?: 0L, window?.second ?: ""))
    }

    /**
     * Reads word 0 of the status registry's answer for this hash as an Int; quoteAnchor treats 1
     * as already anchored.
     */
    private fun onChainStatus(credHash: String): Int =
        readWord(
            rpc.ethCall(
                settings.addresses.credentialStatusRegistry,
                encode("status", listOf(bytes32(credHash))),
            ),
            0,
        ).toInt()
}
