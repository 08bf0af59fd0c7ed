/*
 * Turns a named action plus a JSON payload into contract reads, transactions or local list
 * changes, and returns the result as a JSONObject. Every call enters through run, which picks a
 * handler by action name; handlers read the current settings for network and contract addresses
 * and reach the chain through rpc. settings.sync swaps that settings value, so calls made after it
 * use the new registry addresses. The DID service handlers shown here store services as
 * DIDRegistry attributes and read them back into DID-document style JSON. The caller's credentials
 * list is shared and changed in place.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.formatDid
import app.jalvenex.aura.vault.AuraSettings
import app.jalvenex.aura.vault.ContractAddresses
import app.jalvenex.aura.vault.StoredCredential
import app.jalvenex.aura.vault.VaultSecrets
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.generated.Bytes32
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.utils.Numeric

/**
 * The constructor settings only seed the mutable settings property; secrets and address are
 * lambdas, so they are read again at each call instead of being captured once. rememberNode and
 * onSettings do nothing unless supplied.
 */
class ActionRunner(
    private val rpc: EthRpc,
    settings: AuraSettings,
    private val secrets: () -> VaultSecrets,
    private val address: () -> String?,
    private val credentials: MutableList<StoredCredential>,
    private val rememberNode: (String, String) -> Unit = { _, _ -> },
    /** Recibe los settings actualizados tras `settings.sync`. */
    private val onSettings: (AuraSettings) -> Unit = {},
) {
    // Any action name not listed falls to the else branch and throws IllegalArgumentException.
    // Handlers get the payload as is, so each one checks its own fields.
    fun run(action: String, payload: JSONObject = JSONObject()): JSONObject = when (action) {
        // ── RPC / Wallet ────────────────────────────────────────────────────
        "rpc.ping" -> ping()
        "wallet.addresses" -> addresses()
        "wallet.balance" -> balance()
        "wallet.send" -> sendNoted(payload)
        "wallet.incoming" -> incomingSince(payload.optLong("fromBlock", 0L))

        // ── Settings ────────────────────────────────────────────────────────
        "settings.sync" -> sync(payload)

        // ── Sign ─────────────────────────────────────────────────────────────
        "sign.verify" -> verifyPayload(payload)

        // ── Delegated signing ───────────────────────────────────────────────
        "sign.payload" -> signPayload(payload)
        "sign.extrinsic" -> signExtrinsic(payload)

        // ── Doc verify ───────────────────────────────────────────────────────
        "doc.verify" -> verifyDocument(payload)

        // ── DID ─────────────────────────────────────────────────────────────
        "did.resolve" -> resolveDid(payload.optString("did"))
        "did.name" -> JSONObject().put("name", displayNameOf(payload.optString("address")))
        "did.addDelegate" -> addDelegate(payload)
        "did.revokeDelegate" -> revokeDelegate(payload)
        "did.deactivate" -> txResult(send(settings.addresses.didRegistry, encode("deactivate", listOf(Address(requireAddress())))))
        "did.publishPurposeKeys" -> publishPurposeKeys()

        "did.services" -> readServices(payload.optString("did"))

        "did.setService" -> setService(payload)

        "did.clearService" -> clearService(payload)

        // ── Nombres humanos ─────────────────────────────────────────────────
        "name.register" -> registerName(payload.optString("label"))
        "name.resolve" -> resolveName(payload.optString("label"))
        "name.release" -> releaseName(payload)

        // ── DisCO ───────────────────────────────────────────────────────────
        "disco.create" -> createNode(payload)
        "disco.member.add" -> member(payload)
        "disco.dissolve" -> dissolve(payload)
        "disco.tip" -> tip(payload)
        "disco.contribute" -> contribute(payload)
        "disco.harvest" -> harvest(payload)
        "disco.distribute" -> distribute(payload)
        "disco.mine" -> myNodes()
        "disco.scores" -> scores(payload)

        // ── Attestation ──────────────────────────────────────────────────────
        "attester.join" -> join(payload)
        "attester.isAuthorized" -> authorized(payload)

        // ── Verifiable Credentials ───────────────────────────────────────────
        "vc.issue" -> issue(payload, claimsFromEco(payload), payload.optString("schemaKey", "jalvenex:EcoTestResult:v1"), "EcoTestResult")
        "vc.issueClaims" -> issue(
            payload,
            payload.optJSONObject("claims") ?: JSONObject(),
            payload.optString("schemaKey", "jalvenex:Member:v1"),
            payload.optString("credentialType").ifEmpty { null },
        )
        // Emisión local.
        "vc.issueLocal" -> issueLocal(payload)
        "vc.import" -> importCred(payload)
        "vc.verify" -> verify(payload.optString("jwt"))
        "vc.watch" -> watchCredentials()
        "vc.prepare" -> prepareIssue(payload)
        "vc.commit" -> commitIssue(payload)
        "vc.quoteAnchor" -> quoteAnchor(payload)
        "vc.anchor" -> anchorStored(payload)

        // ── Revocación ──────────────────────────────────────────────────────
        "vc.revoke" -> revoke(payload)
        "vc.quoteRevoke" -> quoteRevoke(payload)
        "vc.remove" -> {
            val h = payload.optString("credHash")
            // Matches hashes ignoring case and removes every matching entry from the caller's
            // list; the reply is removed=true even when nothing matched.
            credentials.removeAll { it.credHash.equals(h, ignoreCase = true) }
            JSONObject().put("removed", true)
        }

        // ── Compartir o comprobar ───────────────────────────────────────────
        "vc.checkShare" -> checkShare(payload)

        // ── Plan unificado ──────────────────────────────────────────────────
        "wallet.quote" -> quotePlans(listOf(plannedFrom(payload)))

        // ── Tablón de votaciones (Organizador) ──────────────────────────────
        "civic.read" -> readElection(payload)
        "civic.list" -> listElections()
        "civic.quote" -> quotePlans(ballotPlans(payload)).put("id", payload.optString("id")).put("sponsor", payload.optString("sponsor"))
        "civic.quoteCast" -> quotePlans(listOf(castPlan(payload)))
        "civic.cast" -> castElection(payload)
        "civic.sponsor" -> sponsorAccount()
        "civic.open" -> openBallot(payload)

        else -> throw IllegalArgumentException("Acción desconocida: $action")
    }

    // ── Sincronización de settings ───────────────────────────────────────────
    // Reemplaza red, RPC y direcciones de contratos con los recibidos; las
    // direcciones opcionales que falten conservan su valor actual.
    private var settings: AuraSettings = settings

    private fun sync(payload: JSONObject): JSONObject {
        val a = payload.getJSONObject("addresses")
        // Only DIDRegistry and NameRegistry are required; a payload without addresses makes
        // getJSONObject throw before this check.
        require(a.has("DIDRegistry") && a.has("NameRegistry")) { "settings.sync: addresses incompletas" }
        val cur = settings.addresses
        // An optional address missing from the payload keeps its current value.
        // ComplianceZkVerifier and EcosystemLabNode also keep it when present but empty, while the
        // other optional keys take an empty string as given.
        settings = settings.copy(
            network = payload.optString("network", settings.network),
            rpcUrl = payload.optString("rpcUrl", settings.rpcUrl),
            substrateWsUrl = payload.optString("substrateWsUrl", settings.substrateWsUrl),
            addresses = ContractAddresses(
                protocolTreasury = a.optString("ProtocolTreasury", cur.protocolTreasury),
                disCOFactory = a.optString("DisCOFactory", cur.disCOFactory),
                jalvenexNode = a.optString("JalvenexNode", cur.jalvenexNode),
                didRegistry = a.getString("DIDRegistry"),
                schemaRegistry = a.optString("SchemaRegistry", cur.schemaRegistry),
                attesterRegistry = a.optString("AttesterRegistry", cur.attesterRegistry),
                credentialStatusRegistry = a.optString("CredentialStatusRegistry", cur.credentialStatusRegistry),
                nameRegistry = a.getString("NameRegistry"),
                complianceZkVerifier = a.optString("ComplianceZkVerifier").ifEmpty { cur.complianceZkVerifier },
                ecosystemLabNode = a.optString("EcosystemLabNode").ifEmpty { cur.ecosystemLabNode },
            )
        )
        // The listener gets the already replaced settings, so it sees the same value later
        // handlers use.
        onSettings(settings)
        return JSONObject().put("network", settings.network).put("rpcUrl", settings.rpcUrl).put("nameRegistry", settings.addresses.nameRegistry)
    }

    // ── DID services (lectura de atributos del DIDRegistry) ──────────────────
    private fun readServices(did: String): JSONObject {
        // An empty did means the caller's own DID, built from the network and the wallet address.
        val who = did.ifEmpty { formatDid(settings.network, requireAddress()) }
        return readServicesFromStorage(who)
    }

    private fun readServicesFromStorage(who: String): JSONObject {
        // Everything after the last colon is taken as the address, so a bare address with no
        // colons also works.
        val a = who.substringAfterLast(":")
        val reg = settings.addresses.didRegistry
        val owner = readAddress(rpc.ethCall(reg, encode("identityOwner", listOf(Address(a)))))
        // This raw count is reported back unchanged; only the loop bound below is clamped.
        val count = readUint(rpc.ethCall(reg, encode("attributeCount", listOf(Address(a))))).toInt()
        // Attributes count as expired once validTo is not strictly after this second.
        val nowSec = System.currentTimeMillis() / 1000
        val services = JSONArray(); val verifMeths = JSONArray(); val attrs = JSONArray(); val aka = JSONArray()
        // Guarda defensiva: `attributeCount` se decodifica de una respuesta on-chain y podría
        // ser enorme o negativo. Se acota a un techo fijo.
        val safeCount = count.coerceIn(0, 128)
        // Each index costs two eth_calls (name, then value), so a clamped count of 128 means 256
        // calls after the first two.
        for (i in 0 until safeCount) {
            val keyHex = rpc.ethCall(reg, encode("attributeNameAt", listOf(Address(a), Uint256(BigInteger.valueOf(i.toLong())))))
            val keyStr = asciiFromBytes32(keyHex)
            // Left-pads the returned word to 64 hex digits so Bytes32 receives exactly 32 bytes; a
            // reply "0xab" becomes 62 zeros followed by "ab".
            val kw = keyHex.removePrefix("0x").padStart(64, '0')
            val keyBytes32 = Numeric.hexStringToByteArray(kw)
            val attr = decodeGetAttribute(rpc.ethCall(reg, encode("getAttribute", listOf(Address(a), Bytes32(keyBytes32)))))
            // Inactive, expired, missing or empty attributes are skipped silently; cleared
            // services disappear this way.
            if (attr != null && attr.active && attr.validTo > nowSec && attr.value.isNotEmpty()) {
                val text = attr.value.toString(Charsets.UTF_8)
                when {
                    // Alias legible del DID: va a `alsoKnownAs`, no se trata como servicio.
                    keyStr == "did/name" -> aka.put(text.replace("\u0000", "").trim())
                    // The exact did/name check runs first; the other keys are routed by prefix,
                    // with anything unmatched kept as a plain attribute.
                    keyStr.startsWith("did/svc/") -> services.put(serviceJson(who, DecodedAttr(keyStr, text, attr.validTo)))
                    keyStr.startsWith("did/vm/") -> verifMeths.put(JSONObject().put("relationship", keyStr.removePrefix("did/vm/")).put("value", text))
                    else -> attrs.put(JSONObject().put("name", keyStr).put("value", text))
                }
            }
        }
        // attributeCount is the on-chain count, so it can exceed the number of entries listed when
        // some were filtered out.
        return JSONObject()
            .put("did", who).put("owner", owner).put("services", services)
            .put("verificationMethod", verifMeths).put("attributes", attrs).put("alsoKnownAs", aka)
            .put("attributeCount", count)
    }

    // For key "did/svc/LinkedDomains.main" the attrKey is "LinkedDomains.main". If the value is
    // not JSON, type falls back to "LinkedDomains" and id to "<did>#service-LinkedDomains.main".
    private fun serviceJson(did: String, d: DecodedAttr): JSONObject {
        val attrKey = d.name.removePrefix("did/svc/")
        // El valor puede ser un DIDService en JSON; si no parsea, el texto se usa
        // tal cual como serviceEndpoint y el tipo sale de la clave del atributo.
        val obj = try {
            JSONObject(d.text)
        } catch (e: Exception) {
            null
        }
        // A JSON value without type or id still gets the fallbacks, because optString returns ""
        // and ifEmpty replaces it. A missing serviceEndpoint falls back to the raw text.
        return JSONObject()
            .put("attrKey", attrKey)
            .put("type", (obj?.optString("type") ?: "").ifEmpty { attrKey.substringBefore(".") })
            .put("name", obj?.optString("name") ?: "")
            .put("serviceEndpoint", obj?.opt("serviceEndpoint") ?: d.text)
            .put("id", (obj?.optString("id") ?: "").ifEmpty { "$did#service-$attrKey" })
    }

    // ── did.resolve ──────────────────────────────────────────────────────────
    private fun resolveDid(did: String): JSONObject {
        // The did is not checked for emptiness here; the owner lookup gets whatever follows the
        // last colon.
        val a = did.substringAfterLast(":")
        val owner = readAddress(rpc.ethCall(settings.addresses.didRegistry, encode("identityOwner", listOf(Address(a)))))
        // Alias legible del DID.
        val name = displayNameOf(a)
        // name and alsoKnownAs are added only when displayNameOf returns non-blank text, so a
        // failed name lookup still yields a result.
        return JSONObject().put("did", did).put("address", a).put("owner", owner)
            .apply { if (name.isNotBlank()) { put("name", name); put("alsoKnownAs", JSONArray().put(name)) } }
    }

    /**
     * Nombre legible del DID = atributo `did/name` del holder en DIDRegistry (string UTF-8).
     * Lee el valor vigente directo (getAttribute + `active`). "" si no hay o si la lectura
     * falla. Truncado a 80 caracteres.
     */
    private fun displayNameOf(did: String): String {
        val a = did.substringAfterLast(":").trim()
        // Only 0x-prefixed 42-character strings (20 hex bytes) are looked up; anything else
        // returns "" without an RPC call.
        if (!a.startsWith("0x") || a.length != 42) return ""
        // runCatching turns any exception from encoding, the RPC call or decoding into "". The
        // inner return "" works because runCatching is inline, so it leaves displayNameOf
        // directly.
        return runCatching {
            val call = encode("getAttribute", listOf(Address(a), asciiBytes32("did/name")))
            val at = decodeGetAttribute(rpc.ethCall(settings.addresses.didRegistry, call)) ?: return ""
            // Inactive or expired names give "" rather than stale text; NUL padding is stripped
            // before trimming.
            if (at.active && at.validTo > System.currentTimeMillis() / 1000)
                at.value.toString(Charsets.UTF_8).replace("\u0000", "").trim().take(80) else ""
        }.getOrDefault("")
    }

    // ── did.setService ───────────────────────────────────────────────────────
    private fun setService(payload: JSONObject): JSONObject {
        // getString throws when type is missing; key is optional and becomes null when empty.
        val type = payload.getString("type")
        val key  = payload.optString("key").ifEmpty { null }
        // clearService builds the name with the same serviceAttr(type, key) call, so a matching
        // pair targets the same attribute.
        val attrName = serviceAttr(type, key)
        val sender = Address(requireAddress())
        // Validez del atributo en segundos (100 años).
        val validity = BigInteger.valueOf(3_153_600_000L)
        val did = formatDid(settings.network, requireAddress())
        // type "LinkedDomains" with key "main" gives "LinkedDomains.main", the same suffix
        // serviceJson derives when reading back, so the default id matches on both sides.
        val svcKeyForId = if (key != null) "${type.trim()}.${key.trim()}" else type.trim()
        val value = JSONObject().apply {
            put("id",              payload.optString("id").ifEmpty { "$did#service-$svcKeyForId" })
            put("type",            type)
            // payload.get throws if serviceEndpoint is missing; any JSON value (string, object,
            // array) is stored unchanged.
            put("serviceEndpoint", payload.get("serviceEndpoint"))
        }.apply {
            if (payload.optString("name").isNotEmpty()) put("name", payload.getString("name"))
        }.toString().toByteArray(Charsets.UTF_8)
        // The whole service JSON is written as the attribute value in UTF-8 bytes, which
        // serviceJson parses back when reading.
        val tx = send(settings.addresses.didRegistry, encode("setAttribute", listOf(sender, asciiBytes32(attrName), DynamicBytes(value), Uint256(validity))))
        return JSONObject().put("tx", tx).put("type", type)
    }

    /** did.clearService: borra un DIDService del documento. */
    private fun clearService(payload: JSONObject): JSONObject {
        // Unlike setService, a missing type does not throw here; optString passes "" to
        // serviceAttr.
        val attrName = serviceAttr(payload.optString("type"), payload.optString("key").ifEmpty { null })
        // Empty bytes and zero validity make readServicesFromStorage skip the entry, since it
        // needs a non-empty value and validTo after now.
        val tx = send(settings.addresses.didRegistry, encode("setAttribute", listOf(Address(requireAddress()), asciiBytes32(attrName), DynamicBytes(ByteArray(0)), Uint256(BigInteger.ZERO))))
        return JSONObject().put("tx", tx)
    }

}
