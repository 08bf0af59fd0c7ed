/*
 * Runs this app's protocol actions from JSON payloads: credential anchoring, status checks,
 * revocation, importing credentials, name registration and DisCO node actions. Reads build
 * calldata, call `rpc.ethCall` against contract addresses from `settings`, and decode the returned
 * words. Writes hand calldata and a wei value to `send` and return the resulting transaction hash.
 * The quote paths instead build `Planned` lists for `quotePlans` and submit nothing. `importCred`
 * changes the shared `credentials` list and `watchCredentials` reads it, while `createNode`
 * reports each new node through `rememberNode`.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.formatDid
import app.jalvenex.aura.identity.recoverPersonal
import app.jalvenex.aura.identity.schemaIdFromKey
import app.jalvenex.aura.vault.AuraSettings
import app.jalvenex.aura.vault.StoredCredential
import app.jalvenex.aura.vault.nowIso
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.abi.datatypes.generated.Uint64

/**
 * Runs protocol actions: read-only chain queries go over the JSON-RPC client and chain writes go through [send].
 * Each action returns a JSON object.
 */
class ActionRunner(
    private val rpc: EthRpc,
    private var settings: AuraSettings,
    private val credentials: MutableList<StoredCredential>,
    private val rememberNode: (String, String) -> Unit,
) {

    /**
     * Yields a pair only when both parts are usable. `optLong` gives 0 for a missing key, so
     * `validUntil` absent, or `claimsCommitment` of only spaces, returns null.
     */
    private fun anchorWindow(payload: JSONObject): Pair<Long, String>? {
        val until = payload.optLong("validUntil")
        val claims = payload.optString("claimsCommitment").trim()
        return if (until > 0 && claims.isNotEmpty()) until to claims else null
    }

    // The ordered anchor transactions, with attester staking only while the attester isn't ready yet.
    private fun anchorPlans(
        schemaKey: String,
        credHash: String,
        subject: String,
        validUntil: Long = 0L,
        claimsCommitment: String = "",
    ): List<Planned> {
        // Any staking plan is added before the anchor plan, so running the list in order joins as
        // attester before anchoring. The stake and the fee are both read from the chain each time
        // plans are built.
        val plans = mutableListOf<Planned>()
        if (!attesterReady(schemaKey)) {
            // The `minStake` result is used twice: as the `Uint256` argument to `stakeAndJoin` and
            // as the value attached to that plan, so the two always match.
            val stake = readUint(
                rpc.ethCall(
                    settings.addresses.attesterRegistry,
                    encode("minStake", listOf(Address("0x0000000000000000000000000000000000000000"))),
                )
            )
            plans += Planned(
                "Autorizarte como atestador",
                settings.addresses.attesterRegistry,
                encode(
                    "stakeAndJoin",
                    listOf<Type<*>>(
                        bytes32(schemaIdFromKey(schemaKey)),
                        Address("0x0000000000000000000000000000000000000000"),
                        Uint256(stake),
                    ),
                ),
                stake,
            )
        }
        // The fee is handled like the stake: it is both the last calldata argument and the
        // attached value.
        val fee = readUint(
            rpc.ethCall(
                settings.addresses.credentialStatusRegistry,
                encode("anchorFee", listOf(Address("0x0000000000000000000000000000000000000000"))),
            )
        )
        plans += Planned(
            "Anclar la credencial",
            settings.addresses.credentialStatusRegistry,
            anchorData(credHash, schemaKey, subject, fee, validUntil, claimsCommitment),
            fee,
        )
        return plans
    }

    // Build the anchor calldata, committing to the validity window when present.
    private fun anchorData(
        credHash: String, schemaKey: String, subject: String, fee: BigInteger, validUntil: Long, claimsCommitment: String,
    ): String {
        val schemaId = bytes32(schemaIdFromKey(schemaKey))
        // `anchorV2` is chosen only when both window parts are present. For example,
        // `validUntil`=0 with a commitment set falls back to plain `anchor`, and the commitment is
        // not encoded.
        return if (validUntil > 0 && claimsCommitment.isNotBlank()) {
            encode(
                "anchorV2",
                listOf<Type<*>>(
                    bytes32(credHash), schemaId, Address(subject),
                    Uint64(BigInteger.valueOf(validUntil)), bytes32(claimsCommitment),
                    Address("0x0000000000000000000000000000000000000000"), Uint256(fee),
                ),
            )
        } else {
            encode(
                "anchor",
                listOf<Type<*>>(
                    bytes32(credHash), schemaId, Address(subject),
                    Address("0x0000000000000000000000000000000000000000"), Uint256(fee),
                ),
            )
        }
    }

    /**
     * Sends the anchor directly instead of planning it, and never adds the attester staking step
     * that `anchorPlans` may add.
     */
    private fun anchorCredential(
        credHash: String,
        schemaKey: String,
        subject: String,
        validUntil: Long = 0L,
        claimsCommitment: String = "",
    ): String {
        // A credential already at status 1 returns the literal "activa" instead of a transaction
        // hash, so callers get either that word or a hash.
        if (onChainStatus(credHash) == 1) return "activa"
        val fee = readUint(
            rpc.ethCall(
                settings.addresses.credentialStatusRegistry,
                encode("anchorFee", listOf(Address("0x0000000000000000000000000000000000000000"))),
            )
        )
        return send(
            settings.addresses.credentialStatusRegistry,
            anchorData(credHash, schemaKey, subject, fee, validUntil, claimsCommitment),
            fee,
        )
    }

    /**
     * Makes one `statusV2` call per stored credential, in list order, so the cost grows with the
     * size of `credentials`.
     */
    private fun watchCredentials(): JSONObject {
        val rows = JSONArray()
        for (cred in credentials) {
            val row = JSONObject().put("credHash", cred.credHash)
            try {
                val raw = rpc.ethCall(
                    settings.addresses.credentialStatusRegistry,
                    encode("statusV2", listOf(bytes32(cred.credHash))),
                )
                // Word 0 is read as the status and word 5 as `validUntil`, the same layout
                // `checkShare` uses.
                row.put("status", readWord(raw, 0).toInt())
                row.put("validUntil", readWord(raw, 5).toLong())
            } catch (e: Exception) {
                // A failed call marks only this row with -1/0, and the loop goes on, so one bad
                // credential does not stop the whole list.
                row.put("status", -1).put("validUntil", 0)
            }
            rows.put(row)
        }
        return JSONObject().put("rows", rows)
    }

    // Checks a shared credential: recovers the signer of the challenge (personal_sign), enforces signer == on-chain
    // subject, and reads the on-chain status and validity window.
    private fun checkShare(payload: JSONObject): JSONObject {
        // `getString` throws if `credHash`, `signature` or `challenge` is missing, so all three
        // are required.
        val credHash = payload.getString("credHash")
        val signature = payload.getString("signature")
        val challenge = payload.getString("challenge")
        // The signed message is rebuilt from both the challenge and the hash, so a signature made
        // for another challenge or credential recovers a different signer.
        val message = shareMessage(challenge, credHash)
        val signer = recoverPersonal(message, signature)

        val v2 = rpc.ethCall(
            settings.addresses.credentialStatusRegistry,
            encode("statusV2", listOf(bytes32(credHash))),
        )
        val status = readWord(v2, 0).toInt()
        // Word 1 is taken as the issuer and word 3 as the subject, from the same `statusV2`
        // result.
        val onChainIssuer = wordAddress(v2, 1)
        val onChainSubject = wordAddress(v2, 3)
        val validUntil = readWord(v2, 5).toLong()
        // Seconds since the epoch, so `validUntil` is compared as a Unix time in seconds.
        val now = System.currentTimeMillis() / 1000

        // The order of the branches sets which failure is reported. It checks for a missing
        // subject, then a wrong signer, then status 2, then any other non-1 status, then expiry.
        // For example, a revoked and expired credential gets the revoked text. A `validUntil` of 0
        // never expires.
        val onChainText = when {
            onChainSubject.isBlank() || onChainSubject == "0x0000000000000000000000000000000000000000" ->
                "La credencial no está en la cadena."
            !signer.equals(onChainSubject, ignoreCase = true) ->
                "La firma es de otra identidad."
            status == 2 -> "La credencial está revocada."
            status != 1 -> "La credencial no está activa."
            validUntil > 0 && now > validUntil -> "La credencial ya venció."
            else -> "Cuadra"
        }
        return JSONObject()
            .put("ok", onChainText == "Cuadra")
            .put("text", onChainText)
            .put("status", STATUS_LABELS.getOrElse(status) { status.toString() })
            .put("subject", onChainSubject)
            .put("signer", signer)
            .put("attester", onChainIssuer)
            .put("validUntil", validUntil)
    }

    private fun verify(jwt: String): JSONObject {
        // An empty token throws `IllegalArgumentException` before any parsing.
        require(jwt.isNotEmpty()) { "JWT requerido" }
        val view = verifyJwt(jwt)
        // The chain is queried only when the JWT gave a hash; otherwise status 0 is reported.
        val status = if (view.credHash.isNotEmpty()) onChainStatus(view.credHash) else 0
        return JSONObject()
            .put("jwtValid", view.valid)
            .put("onChainStatus", STATUS_LABELS.getOrElse(status) { status.toString() })
            .put("issuerDid", view.issuerDid)
            .put("subjectDid", view.subjectDid)
            .put("credHash", view.credHash)
            .put("error", view.error)
            .put("claims", view.claims)
    }

    // Guard the state (only an active credential can be revoked) and quote the revoke transaction.
    private fun quoteRevoke(payload: JSONObject): JSONObject {
        val credHash = payload.getString("credHash")
        // A missing or blank reason becomes "revocada".
        val reason = payload.optString("reason").ifBlank { "revocada" }
        val status = onChainStatus(credHash)
        // The revoked check runs first, so status 2 gets its own message rather than the general
        // not-active one.
        require(status != 2) { "Ya está revocada." }
        require(status == 1) { "Esta credencial no está activa en la red." }
        val data = encode("revoke", listOf<Type<*>>(bytes32(credHash), Utf8String(reason)))
        // A single plan with zero value is returned for quoting; nothing is sent here.
        return quotePlans(listOf(Planned("Revocar la credencial", settings.addresses.credentialStatusRegistry, data, BigInteger.ZERO)))
    }

    private fun revoke(payload: JSONObject): JSONObject {
        val credHash = payload.getString("credHash")
        // `optString` with a fallback uses "revoked" only when the key is absent; a present empty
        // reason is sent as empty.
        val reason = payload.optString("reason", "revoked")
        val data = encode(
            "revoke",
            listOf<Type<*>>(bytes32(credHash), Utf8String(reason)),
        )
        // No value is attached to the revoke transaction.
        val tx = send(settings.addresses.credentialStatusRegistry, data)
        return JSONObject().put("tx", tx).put("credHash", credHash)
    }

    private fun importCred(payload: JSONObject): JSONObject {
        // Reads the `jwt` key first and falls back to `raw`.
        val raw = payload.optString("jwt", payload.optString("raw")).trim()
        require(raw.isNotEmpty()) { "JWT o JSON Jalvenex requerido" }
        // Input that starts with "{" is parsed as JSON and its `jwt` field is used, or the whole
        // text if there is no such field. Malformed JSON here throws.
        val token = if (raw.startsWith("{")) JSONObject(raw).optString("jwt", raw) else raw

        val view = verifyJwt(token)
        require(view.valid) { view.error ?: "JWT inválido" }

        // Own-holder gate: a stored credential must be subject-bound to the local key.
        val local = requireAddress()
        // The address is the last colon-separated part of the subject DID; for example
        // "did:example:0xAbC" gives "0xAbC". It is compared with the local address ignoring case.
        val subjectAddr = view.subjectDid.substringAfterLast(":")
        require(subjectAddr.isNotBlank() && subjectAddr.equals(local, ignoreCase = true)) {
            "Esta credencial es de otra identidad."
        }

        val cred = StoredCredential(
            id = view.credHash,
            jwt = token,
            credHash = view.credHash,
            schemaKey = view.schemaKey.ifEmpty { "jalvenex:Unknown:v1" },
            issuerDid = view.issuerDid,
            subjectDid = view.subjectDid,
            label = payload.optString("label", view.schemaKey),
            addedAt = nowIso(),
        )
        // Any earlier entry with the same hash, ignoring case, is dropped before the new one is
        // appended, so importing again replaces rather than duplicates.
        credentials.removeAll { it.credHash.equals(cred.credHash, ignoreCase = true) }
        credentials += cred
        return JSONObject()
            .put("credHash", cred.credHash)
            .put("schemaKey", cred.schemaKey)
            .put("issuerDid", cred.issuerDid)
    }

    private fun registerName(label: String): JSONObject {
        require(label.isNotEmpty()) { "label requerido" }
        // The fee is queried first so the exact amount can be both encoded in `register` and
        // attached as value.
        val fee = readUint(
            rpc.ethCall(settings.addresses.nameRegistry, encode("registrationFee", listOf(Address("0x0000000000000000000000000000000000000000"))))
        )
        val data = encode(
            "register",
            listOf<Type<*>>(Utf8String(label), Address("0x0000000000000000000000000000000000000000"), Uint256(fee)),
        )
        val tx = send(settings.addresses.nameRegistry, data, fee)
        return JSONObject().put("txHash", tx).put("label", label).put("fee", fee.toString())
    }

    private fun resolveName(label: String): JSONObject {
        // Normalizes the lookup key, so " @Alice " becomes "alice".
        val key = label.trim().trimStart('@').lowercase()
        val raw = rpc.ethCall(settings.addresses.nameRegistry, encode("resolve", listOf(Utf8String(key))))
        val owner = readAddress(raw)
        // The zero address means no owner. The DID is then null, and `JSONObject.put` with null
        // leaves `did` out of the result.
        val did = if (owner.equals("0x0000000000000000000000000000000000000000", ignoreCase = true)) {
            null
        } else {
            formatDid(settings.network, owner)
        }
        return JSONObject().put("label", key).put("address", owner).put("did", did)
    }

    private fun createNode(payload: JSONObject): JSONObject {
        val name = payload.getString("name")
        // Without `seed`, "0" is parsed, so the node is created with no value attached.
        val seed = payload.optString("seed", "0")
        val value = parseValue(seed)
        val factory = settings.addresses.disCOFactory
        val data = encode("createNode", listOf(Utf8String(name)))
        val tx = send(factory, data, value)
        // The node is recorded by transaction hash and name, since this method has no node
        // address.
        rememberNode(tx, name)
        return JSONObject().put("txHash", tx).put("name", name).put("seedWei", value.toString())
    }

    private fun tip(payload: JSONObject): JSONObject {
        val node = payload.getString("node")
        val to = payload.getString("to")
        val value = parseValue(payload.getString("value"))
        // Sending to your own address is rejected, ignoring case. This also requires a local
        // address to exist.
        require(!to.equals(requireAddress(), true)) { "No puedes tiparte a ti mismo" }
        val data = encode(
            "tip",
            listOf<Type<*>>(Address(to), Address(token(payload)), Uint256(value)),
        )
        // The tipped amount is both encoded in the call and attached as the value sent to the
        // node.
        val tx = send(node, data, value)
        return JSONObject().put("tx", tx).put("node", node).put("to", to).put("value", value.toString())
    }

    private fun contribute(payload: JSONObject): JSONObject {
        val node = payload.getString("node")
        val value = parseValue(payload.getString("value"))
        val data = encode(
            "contribute",
            listOf<Type<*>>(Address(token(payload)), Uint256(value)),
        )
        // Same pattern as `tip`: the amount is encoded and also attached as value.
        val tx = send(node, data, value)
        return JSONObject().put("tx", tx).put("value", value.toString())
    }

    private fun harvest(payload: JSONObject): JSONObject {
        val node = payload.getString("node")
        // `periodId` defaults to "0"; text that is not a number makes the `BigInteger` constructor
        // throw.
        val period = BigInteger(payload.optString("periodId", "0"))
        val data = encode("harvest", listOf<Type<*>>(Uint256(period), Address(token(payload))))
        // Harvest attaches no value.
        val tx = send(node, data)
        return JSONObject().put("tx", tx).put("periodId", period.toString())
    }

    private fun distribute(payload: JSONObject): JSONObject {
        val period = BigInteger(payload.optString("periodId", "0"))
        val data = encode(
            "distribute",
            listOf<Type<*>>(Uint256(period), Address(token(payload))),
        )
        // Unlike `harvest`, this goes to the protocol treasury, not to a node.
        val tx = send(settings.addresses.protocolTreasury, data)
        return JSONObject().put("tx", tx).put("periodId", period.toString())
    }

    // The DisCOs (among the first 40 known to the treasury) the local key belongs to, with its points.
    private fun myNodes(): JSONObject {
        val acct = requireAddress()
        val treasury = settings.addresses.protocolTreasury
        val nodes = readAddressArray(rpc.ethCall(treasury, encode("getNodes", emptyList())))
        val out = JSONArray()
        // At most 40 addresses are checked. Each one costs up to nine calls, so a full pass can
        // make about 360 RPC calls.
        for (addr in nodes.take(40)) {
            val exists = readBool(rpc.ethCall(treasury, encode("isNode", listOf(Address(addr)))))
            // Addresses the treasury no longer reports as nodes are skipped, and then nodes where
            // the account is not a member.
            if (!exists) continue
            val member = readBool(rpc.ethCall(addr, encode("isMember", listOf(Address(acct)))))
            if (!member) continue
            // A blank on-chain name is shown as "DisCO".
            val name = readAbiString(rpc.ethCall(addr, encode("name", emptyList())))
            val memberCount = readUint(rpc.ethCall(addr, encode("memberCount", emptyList())))
            val love = readUint(rpc.ethCall(addr, encode("lovePoints", listOf(Address(acct)))))
            val care = readUint(rpc.ethCall(addr, encode("carePoints", listOf(Address(acct)))))
            val livelihood = readUint(rpc.ethCall(addr, encode("livelihoodPoints", listOf(Address(acct)))))
            // The `governance` flag is true only when the node's governance address equals the
            // local account.
            val governance = readAddress(rpc.ethCall(addr, encode("governance", emptyList())))
            out.put(
                JSONObject()
                    .put("address", addr)
                    .put("name", name.ifBlank { "DisCO" })
                    .put("memberCount", memberCount.toString())
                    .put("love", love.toString())
                    .put("care", care.toString())
                    .put("livelihood", livelihood.toString())
                    .put("governance", governance.equals(acct, ignoreCase = true)),
            )
        }
        return JSONObject().put("account", acct).put("nodes", out)
    }

}
