/*
 * Turns a named action plus a JSON payload into contract reads, transactions or local list
 * changes, and returns the result as a JSONObject. Every call enters through run, which picks a
 * handler by action name; handlers read the current settings for network and contract addresses
 * and reach the chain through rpc. settings.sync swaps that settings value, so calls made after it
 * use the new registry addresses. The DID service handlers shown here store services as
 * DIDRegistry attributes and read them back into DID-document style JSON. The caller's credentials
 * list is shared and changed in place.
 *
 * Turns JSON payloads into contract calls against the DID, name, attester, schema and
 * credential-status registries named in settings, and returns small JSON results. Reads go through
 * rpc.ethCall and writes through send, with calldata built by encode from web3j ABI types.
 * Credential paths sign a JWT with the vault key, make sure the session address is an authorized
 * attester (staking to join if not), anchor the credential hash and then record it in the shared
 * credentials list. prepareIssue and quoteAnchor only price the anchoring, while commitIssue and
 * anchorStored send it; several paths keep the JWT even when anchoring throws.
 *
 * Runs this app's protocol actions from JSON payloads: credential anchoring, status checks,
 * revocation, importing credentials, name registration and DisCO node actions. Reads build
 * calldata, call `rpc.ethCall` against contract addresses from `settings`, and decode the returned
 * words. Writes hand calldata and a wei value to `send` and return the resulting transaction hash.
 * The quote paths instead build `Planned` lists for `quotePlans` and submit nothing. `importCred`
 * changes the shared `credentials` list and `watchCredentials` reads it, while `createNode`
 * reports each new node through `rememberNode`.
 *
 * Runs account, signing and voting actions against contracts reached through an EthRpc client, and
 * returns each result as a JSONObject. Reads are eth calls whose calldata comes from encode and
 * whose replies go through the read helpers. Writes go through send. A board name picks a
 * contract: names starting with "convocation" use the convocation tables, and all other names use
 * the legacy addresses. listElections scans each board's creation logs, then makes several calls
 * per election to build one record.
 *
 * Reads one election's public record from a contract through read-only `rpc.ethCall` requests and
 * builds a flat JSON summary for the caller. It also turns the command's options and seat names
 * into lists and decodes ABI return data by hand. `readElection` drives the flow: it reads the
 * registry words, then either walks the ballots (`tallyBallots` → `choiceOfBallot` → `ballotHead`)
 * or, for a convocation, reads per-option counts and the captured outcome. It also fetches the
 * sealing key and the linked call text. The only shared state is `rpc`, and every helper returns
 * fresh values.
 *
 * Prepares and submits votes for on-chain elections. It reads an election's rules and state
 * through contract calls, picks the caller's credential that grants the right to vote, and builds
 * the ballot. It then either encodes a `cast` transaction for the wallet to send, or signs a
 * sponsorship hash and posts the ballot to the sponsoring organization. draftBallot is the shared
 * path: it checks that voting is open, runs voteGate, and derives the ballot id, payload bytes and
 * option index, which castPlan and relayCast encode in their own ways. Every word reader indexes
 * fixed 32-byte slots of a raw call result, so each read depends on the contract returning its
 * fields in that order.
 *
 * Builds and prices the blockchain transactions behind an election call. ballotPlans reads a form
 * payload, validates it and returns an ordered list of Planned contract calls: open the vote,
 * publish it, and optionally sponsor gas. It also writes the election id and board back into the
 * payload. plannedFrom turns raw transaction fields into one Planned, and quotePlans prices any
 * such list through rpc with a single gas price. httpJson is the shared HTTP helper that
 * sponsorAccount uses to fetch the gas-paying address, and voteNullifier derives a per-account,
 * per-election hash.
 *
 * Checks a JSON proof payload and builds a JSON result of separate pass/fail flags and error
 * texts; it does not return a single verdict. verifyDocument is the entry for document proofs: it
 * rejects a wrong kind or a missing message or signature, then sends RSA-SHA256 or
 * "jalvenex:documento:fiel:" proofs to verifyFielDocument. Other proofs go through a JWT
 * credential, a personal signature by the subject's address, a status lookup and an anchor
 * transaction. Both document paths emit the same result keys, so callers read them the same way.
 * verifyPayload stands apart and answers only "valid" for a bare signature.
 *
 * Answers wallet and chain queries and signs or sends transactions, returning every result as a
 * JSONObject. Reads go straight to the RPC client and decode hex fields through hexLong, hexWei
 * and hexBig, which fall back to zero or null instead of throwing. Writes go through send, which
 * needs unlocked secrets and a chain id before handing off to sendContract. The account address
 * comes from the address supplier, or from the private key when that supplier yields null, in
 * which case the vault must be unlocked.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.addressFromPrivateKey
import app.jalvenex.aura.identity.formatDid
import app.jalvenex.aura.identity.importMnemonic
import app.jalvenex.aura.identity.personalSign
import app.jalvenex.aura.identity.personalSignHex
import app.jalvenex.aura.identity.personalSignedBy
import app.jalvenex.aura.identity.recoverPersonal
import app.jalvenex.aura.identity.schemaIdFromKey
import app.jalvenex.aura.identity.signSubstrate
import app.jalvenex.aura.identity.verifySubstrate
import app.jalvenex.aura.identity.x25519Jwk
import app.jalvenex.aura.vault.AuraSettings
import app.jalvenex.aura.vault.ContractAddresses
import app.jalvenex.aura.vault.StoredCredential
import app.jalvenex.aura.vault.VaultSecrets
import app.jalvenex.aura.vault.nowIso
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.abi.TypeEncoder
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.DynamicStruct
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Bytes32
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.abi.datatypes.generated.Uint64
import org.web3j.abi.datatypes.generated.Uint8
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.utils.Numeric

/**
 * The constructor settings only seed the mutable settings property; secrets and address are
 * lambdas, so they are read again at each call instead of being captured once. rememberNode and
 * onSettings do nothing unless supplied.
 */
class ActionRunner(
    private val rpc: EthRpc,
    settings: AuraSettings,
    private val secrets: () -> VaultSecrets?,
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
        // minStake is queried with the native token as its argument.
        val minStakeCall = encode(
            "minStake",
            listOf(Address(NATIVE_TOKEN)),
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
                Address(NATIVE_TOKEN),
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
            savedAt = nowIso(),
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
            savedAt = nowIso(),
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
            savedAt = nowIso(),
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
                    encode("minStake", listOf(Address(NATIVE_TOKEN))),
                )
            )
            plans += Planned(
                "Autorizarte como atestador",
                settings.addresses.attesterRegistry,
                encode(
                    "stakeAndJoin",
                    listOf<Type<*>>(
                        bytes32(schemaIdFromKey(schemaKey)),
                        Address(NATIVE_TOKEN),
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
                encode("anchorFee", listOf(Address(NATIVE_TOKEN))),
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
                    Address(NATIVE_TOKEN), Uint256(fee),
                ),
            )
        } else {
            encode(
                "anchor",
                listOf<Type<*>>(
                    bytes32(credHash), schemaId, Address(subject),
                    Address(NATIVE_TOKEN), Uint256(fee),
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
                encode("anchorFee", listOf(Address(NATIVE_TOKEN))),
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
        // A missing or blank reason becomes "revocada", as in quoteRevoke, so the quote matches.
        val reason = payload.optString("reason").ifBlank { "revocada" }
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
            savedAt = nowIso(),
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
            rpc.ethCall(settings.addresses.nameRegistry, encode("registrationFee", listOf(Address(NATIVE_TOKEN))))
        )
        val data = encode(
            "register",
            listOf<Type<*>>(Utf8String(label), Address(NATIVE_TOKEN), Uint256(fee)),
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

    // Puntos Love y Care de la cuenta en `node`, junto con el periodo actual.
    private fun scores(payload: JSONObject): JSONObject {
        // getString throws when node or account is missing, so both are required. The three reads
        // are separate calls.
        val node = payload.getString("node"); val acct = payload.getString("account")
        val love = readUint(rpc.ethCall(node, encode("lovePoints", listOf(Address(acct)))))
        val care = readUint(rpc.ethCall(node, encode("carePoints", listOf(Address(acct)))))
        val period = readUint(rpc.ethCall(node, encode("currentPeriod", emptyList())))
        // Each value goes out as its toString text, not as a JSON number.
        return JSONObject()
            .put("love", love.toString())
            .put("care", care.toString())
            .put("currentPeriod", period.toString())
    }

    // Da de alta la cuenta como miembro del nodo (addMember).
    private fun member(payload: JSONObject): JSONObject {
        val node = payload.getString("node"); val acct = payload.getString("account")
        // The response echoes the account next to whatever send returned.
        val tx = send(node, encode("addMember", listOf(Address(acct))))
        return JSONObject().put("tx", tx).put("account", acct)
    }

    // Firma `message` con el esquema pedido. Con encoding hex se firman los
    // bytes decodificados en lugar del texto.
    private fun signPayload(payload: JSONObject): JSONObject {
        // The scheme defaults to secp256k1 and the encoding to utf8. Any encoding other than
        // exactly "hex" is treated as text.
        val scheme = payload.optString("scheme", "secp256k1")
        val message = payload.getString("message")
        val encoding = payload.optString("encoding", "utf8")
        // Secrets are fetched before the scheme is checked, so a failure there comes first even
        // for an unknown scheme.
        val secrets = requireSecrets()
        val signature = when (scheme) {
            "secp256k1" -> if (encoding == "hex")
                personalSignHex(secrets.privateKey, message)
            else
                personalSign(secrets.privateKey, message)
            "sr25519", "ed25519" -> {
                val mnemonic = secrets.mnemonic
                    ?: error("Importa un mnemonic BIP39 para firmar $scheme")
                // payload hex = bytes crudos: se pasan uno a uno como
                // caracteres ISO-8859-1.
                val data = if (encoding == "hex")
                    Numeric.hexStringToByteArray(message).toString(Charsets.ISO_8859_1)
                else
                    message
                signSubstrate(scheme, mnemonic, data)
            }
            else -> throw IllegalArgumentException(scheme)
        }
        return JSONObject()
            .put("scheme", scheme)
            .put("signature", signature)
            .put("message", message)
    }

    // Envía en orden las transacciones del alta; devuelve el hash de la última.
    private fun openBallot(payload: JSONObject): JSONObject {
        // If ballotPlans yields no steps, txHash stays "". Steps run one after another, and a
        // throw in send stops the remaining steps.
        var tx = ""
        for (step in ballotPlans(payload)) tx = send(step.to, step.data, step.value)
        return JSONObject()
            .put("txHash", tx)
            .put("id", payload.optString("id"))
            .put("title", payload.optString("title").trim())
            .put("detail", payload.optString("detail").trim())
            .put("board", payload.optString("board").ifBlank { "convocation-electoral" })
    }

    // Tablero legacy según el tipo de voto: organizativo o electoral.
    private fun legacyBoard(board: String): String {
        // Any name other than the two organizational ones falls to the electoral address,
        // including unknown strings.
        if (board != "organization" && board != "convocation-organization") {
            return "0xDE9CA98121cfDffEA29F8B7D63Ce486Ad5b2F363"
        }
        return "0xb5448Eb82dF22C9C9bb024293d3CB7F29112E76A"
    }

    // Tableros de convocatoria del tipo: el vigente primero, después los
    // anteriores, sin direcciones repetidas.
    private fun convocationBoards(board: String): List<String> {
        val org = board == "organization" || board == "convocation-organization"
        val live =
            if (org) "0x9C06699578A078Fc732389BCc39295D5054E31f9"
            else "0x3A54cCAFce9285f8bbA499268E35855e04c4aa0e"
        val fallback = if (org) listOf(
            "0x865cE1C5a89667DfA6A6F088220CC60058a3B69C",
        ) else listOf(
            "0xeA69510213E0f807032cAdBF2894859131f9d876",
        )
        // distinctBy compares lowercase text, so addresses that differ only in hex letter case
        // count once. It keeps the first copy, so the live address stays at the front.
        return (listOf(live) + fallback).distinctBy { it.lowercase() }
    }

    /**
     * The list always holds at least the live address, so first() returns it.
     */
    private fun convocationBoard(board: String): String = convocationBoards(board).first()

    private fun isConvocation(board: String): Boolean = board.startsWith("convocation")

    private fun boardOf(board: String): String =
        if (isConvocation(board)) convocationBoard(board) else legacyBoard(board)

    // Elecciones creadas en los últimos 80 000 bloques de cada tablero. Sólo
    // entran las que la cuenta actual puede ver: es elegible, es la autoridad,
    // ya votó o su dirección figura en el detalle.
    private fun listElections(): JSONObject {
        // The start block is the head minus 80,000, floored at 0 and written in lowercase hex. For
        // example, a head of 100,000 gives "0x4e20".
        val from = (rpc.blockNumber() - 80_000).coerceAtLeast(0).toString(16)
        val fromTag = "0x$from"
        val out = JSONArray()
        // The two legacy boards come first, then every convocation address of each type. Each
        // address is tagged with its board name, and that name later picks the log topic and which
        // extra calls are made.
        val boards = (listOf("electoral" to legacyBoard("electoral"), "organization" to legacyBoard("organization"))
            + convocationBoards("electoral").map { "convocation-electoral" to it }
            + convocationBoards("organization").map { "convocation-organization" to it })
        for ((board, contract) in boards) {
            // Tema del evento de alta según el tipo de tablero.
            val topic = if (isConvocation(board))
                "0xcb13d7df51e69b8571705328307c6e5546a0181f86f9acfadfbe2fbe4fe55367"
            else
                "0xedb7146e5dd8893bd545670eae79a89ae3dec5e9945cf5862f74006bb960033f"
            // If getLogs fails for one board, that board is skipped and the scan continues with
            // the next one.
            val logs = runCatching {
                rpc.getLogs(contract, JSONArray().put(topic), fromTag, "latest")
            }.getOrNull() ?: continue
            for (i in 0 until logs.length()) {
                try {
                val log = logs.optJSONObject(i) ?: continue
                val t = log.optJSONArray("topics") ?: continue
                // The second topic is the election id. Anything shorter than 66 chars ("0x" plus
                // 64 hex digits) is skipped.
                val id = t.optString(1)
                if (id.length < 66) continue
                val data = log.optString("data").removePrefix("0x")
                // family is the first 32-byte word of the log data, or 0 if the data is shorter.
                // toInt keeps only the low 32 bits.
                val family = if (data.length >= 64) BigInteger(data.substring(0, 64), 16).toInt() else 0
                val elecWords = rpc.ethCall(
                    contract, encode("elections", listOf(bytes32(id)))
                )
                // Palabra 6: hash de la clave de recuento; cero = voto no secreto.
                val keySlot = readWord(elecWords, 6)
                val secret = keySlot != BigInteger.ZERO
                // Options are read only on convocation boards. If that read fails, the whole
                // election is dropped, not just its options.
                val options = if (isConvocation(board))
                    try {
                        readTexts(rpc.ethCall(contract, encode("optionsOf", listOf(bytes32(id)))))
                    } catch (e: Throwable) { continue }
                else emptyList()
                // Seats are read only for secret elections on convocation boards. Here too a
                // failed read drops the election.
                val seats = try {
                    if (keySlot != BigInteger.ZERO && isConvocation(board))
                        readSeatTrio(rpc.ethCall(contract, encode("seatsOf", listOf(bytes32(id)))))
                    else emptyList()
                } catch (e: Throwable) { continue }
                val call = try {
                    readCall(rpc.ethCall(contract, encode("convocatoria", listOf(bytes32(id)))))
                } catch (e: Throwable) { continue }
                // If the call has no title, the fallback depends on the option count. More than
                // two options gives "Varias opciones". Two or fewer, including none, gives "Sí o
                // no".
                val title = call.first.ifBlank { if (options.size > 2) "Varias opciones" else "Sí o no" }
                // Los asientos se añaden al detalle si aún no figuran en él.
                val detail = if (seats.isNotEmpty() && !call.second.contains("Asientos:")) {
                    val seatLine = "Asientos: ${seats.joinToString(" · ")}"
                    if (call.second.isBlank()) seatLine else "${call.second}\n$seatLine"
                } else call.second
                val authority = wordAddress(elecWords, 3)
                val stage = readWord(elecWords, 2).toInt()
                val opensAt = readWord(elecWords, 4).toLong()
                val closesAt = readWord(elecWords, 5).toLong()
                // Un límite de 0 no restringe la ventana de votación.
                val now = System.currentTimeMillis() / 1000
                // For example, opensAt 0 and closesAt 1000 count as open at now = 500 and as
                // closed at now = 1001.
                val open = (opensAt <= 0 || now >= opensAt) && (closesAt <= 0 || now <= closesAt)
                // If voteGate throws, a fallback gate with eligible false is used. Its type text
                // is chosen by whether the board name contains "electoral".
                val gate = runCatching { voteGate(id, board, contract) }.getOrElse {
                    VoteGate("", false, "", "", "", "",
                        if (board.contains("electoral")) "civica" else "general",
                        "", "")
                }
                // Dirección propia; vacía si no hay cuenta.
                val voter = runCatching { requireAddress() }.getOrDefault("")
                // Ya votó si el nulificador de esta cuenta consta como usado.
                val voted = if (voter.isBlank()) false
                    else runCatching {
                        // The nullifier is built from the voter address and the election id. Any
                        // failure while checking it counts as not voted.
                        val nul = bytes32(voteNullifier(voter, id))
                        readBool(rpc.ethCall(
                            contract,
                            encode("nullifierUsed", listOf(bytes32(id), nul))
                        ))
                    }.getOrDefault(false)
                // onRoll ignores case when matching the address, so mixed-case and lowercase forms
                // of the same address both match.
                val onRoll = voter.isNotBlank() && (
                    detail.contains(voter, true)
                )
                // With no account, every election is skipped.
                if (voter.isBlank()) continue
                if (!gate.eligible && !authority.equals(voter, true) && !voted && !onRoll) continue
                // voting is true only at stage 2 and inside the time window. tallyKeyHash is
                // padded to 64 hex digits, so a key of 0xabc becomes "0x" followed by 61 zeros and
                // "abc".
                val e = JSONObject().put("id", id).put("board", board)
                    .put("family", family)
                    .put("secret", secret)
                    .put("tallyKeyHash", if (keySlot != BigInteger.ZERO) "0x" + keySlot.toString(16).padStart(64, '0') else "")
                    .put("title", title).put("detail", detail)
                    .put("opciones", JSONArray(options))
                    .put("schemaKey", gate.schemaKey)
                    .put("caso", gate.caso)
                    .put("orden", gate.orden)
                    .put("authority", authority)
                    .put("place", gate.place).put("org", gate.org)
                    .put("node", gate.node)
                    .put("opensAt", opensAt).put("closesAt", closesAt)
                    .put("voting", stage == 2 && open)
                    .put("stage", stage)
                    .put("voted", voted).put("eligible", gate.eligible)
                    .put("contract", contract)
                    .put("sponsor", if (isConvocation(board)) sponsorOf(contract, id) else "")
                    // Resultado publicado en el detalle; -1 si no hay.
                    .put("resultSi", publishedResult(call.second)?.first ?: -1)
                    .put("resultNo", publishedResult(call.second)?.second ?: -1)
                    .put("txHash", log.optString("transactionHash"))
                // Elections appear in board order, then in the order their logs arrived.
                out.put(e)
                } catch (e: Throwable) {
                    // Un registro que no se puede leer se omite.
                }
            }
        }
        // The elections array is empty when no board returned a visible election.
        return JSONObject().put("elections", out)
    }

    // ══════════ LEER ELECCIÓN · registro, etapa, tally ══════════

    /** Lee el registro público de la elección: existencia, etapa, plazos, boletas, conteos y llave. Solo lectura. */
    private fun readElection(cmd: JSONObject): JSONObject {
        val id = cmd.getString("id")
        val to = placed(cmd)
        val data = encode("elections", listOf(bytes32(id)))
        val reg = rpc.ethCall(to, data)
        // Registry words are read by index: 1 family, 2 stage, 4 and 5 open and close times, 6 the
        // intended key hash, 3 the authority, and 7 or 9 the existence flag.
        val family = readWord(reg, 1).toInt()
        val stage = readWord(reg, 2).toInt()
        val opensAt = readWord(reg, 4).toLong()
        val closesAt = readWord(reg, 5).toLong()
        // el tablero declarado en `board` decide cómo se lee el registro
        val board = cmd.optString("board")
        val convocation = isConvocation(board)
        // The existence flag sits in a different word depending on the board kind: word 9 for a
        // convocation and word 7 otherwise.
        val exists = readWord(reg, if (convocation) 9 else 7) != BigInteger.ZERO
        val ballots = rpc.ethCall(to, encode("ballotCount", listOf(bytes32(id)))).readUint().toLong()
        // The voter's nullifier serves two purposes: it asks the contract whether this voter
        // already voted, and `tallyBallots` uses it to find the voter's own ballot.
        val nullifier = voteNullifier(requireAddress(), id)
        val voted = readBool(
            rpc.ethCall(to, encode("nullifierUsed", listOf(bytes32(id), bytes32(nullifier))))
        )
        // en una convocatoria no se recorren las boletas; sus conteos salen de `votesFor`
        val tally = if (convocation) JSONObject() else tallyBallots(to, id, ballots, nullifier)
        // VOTO SECRETO: la llave pública publicada solo vale si su keccak coincide con el hash del registro
        val intendedHash = readWord(reg, 6)
        val ceremonyIntended = intendedHash != BigInteger.ZERO
        val key = if (convocation) publishedKey(to, id) else ceremonyKey(to)
        // A key counts as ready only when a hash was registered, a key was actually returned and
        // its Keccak-256 matches that hash. `BigInteger(1, …)` reads the digest as unsigned so it
        // can equal the word value; a failed key fetch yields an empty array, which makes this
        // false.
        val sealReady = ceremonyIntended && key.isNotEmpty()
                && BigInteger(1, Hash.sha3(key)) == intendedHash

        // VOTACIÓN MULTIOPCIÓN: opciones y conteos PÚBLICOS de la convocatoria.
        val opciones: List<String> = if (convocation) {
            readTexts(rpc.ethCall(to, encode("optionsOf", listOf(bytes32(id)))))
        } else emptyList()
        val conteo: List<Long> = if (convocation) {
            // Each option needs its own call, with the index sent as a `Uint8`, so `conteo[i]`
            // lines up with `opciones[i]`.
            opciones.indices.map { ix ->
                rpc.ethCall(
                    to,
                    encode("votesFor", listOf(bytes32(id), Uint8(ix.toLong())))
                ).readUint().toLong()
            }
        } else emptyList()
        // RESULTADO CAPTURADO (`outcome`): palabra 0 ≠ 0 ⇒ hay resultado; palabra 1 = empate; palabra 2 = ganadora
        val outcome = if (convocation) rpc.ethCall(to, encode("outcome", listOf(bytes32(id)))) else ""
        // Only a convocation reads `outcome`; otherwise `outcome` is empty and `decided` stays
        // false, so `empate` is false and `ganadora` is -1.
        val decided = convocation && readWord(outcome, 0) != BigInteger.ZERO

        val now = System.currentTimeMillis() / 1000
        // A bound of zero or less means that side is open. For example, with opensAt 0, closesAt
        // 100 and now 50, the election is in period; with now 150 it is not.
        val inPeriod = (opensAt <= 0 || now >= opensAt) && (closesAt <= 0 || now <= closesAt)
        // Stage numbers index this list. An out-of-range stage such as 7 is reported as the text
        // "7" through `getOrElse`.
        val stages = listOf("Preparación", "Credencial", "Votación", "Cómputo", "Archivo")
        // competencia del votante para ESTA elección, según el tablero al que pertenece
        val gate = voteGate(id, cmd.optString("board"), to)
        // la convocatoria ligada a la elección (título · detalle); vacía si no se emitió con ella
        val call = readCall(rpc.ethCall(to, encode("convocatoria", listOf(bytes32(id)))))
        // Each ABI word is 64 hex characters, so word n spans characters n·64 to (n+1)·64;
        // characters 192–256 are word 3. `reg` must therefore hold at least four words for the
        // substring to succeed. `voting` needs both stage 2 and the time window. Tally fields
        // default to 0 or empty for a convocation, because its tally object is empty.
        return JSONObject()
            .put("exists", exists)
            .put("family", family)
            .put("stage", stages.getOrElse(stage) { stage.toString() })
            .put("voting", stage == 2 && inPeriod)
            .put("opensAt", opensAt).put("closesAt", closesAt).put("inPeriod", inPeriod)
            .put("ballots", ballots)
            .put("voted", voted)
            .put("myChoice", tally.optString("myChoice"))
            .put("myCastAt", tally.optLong("myCastAt"))
            .put("nullifier", nullifier)
            .put("si", tally.optInt("si")).put("no", tally.optInt("no")).put("otros", tally.optInt("otros"))
            .put("cotejo", tally.optBoolean("cotejo"))
            // la autoridad es la dirección de la palabra 3 del registro
            .put("authority", readAddress("0x" + reg.removePrefix("0x").substring(192, 256)))
            .put("schemaKey", gate.schemaKey).put("place", gate.place).put("org", gate.org)
            .put("node", gate.node).put("eligible", gate.eligible).put("porque", gate.porque)
            .put("contract", to)
            .put("sponsor", if (convocation) sponsorOf(to, id) else "")
            .put("callTitle", call.first).put("callDetail", call.second)
            // resultado oficial publicado en el detalle de la convocatoria; -1 si no hay
            .put("resultSi", publishedResult(call.second)?.first ?: -1)
            .put("resultNo", publishedResult(call.second)?.second ?: -1)
            .put("secret", intendedHash != BigInteger.ZERO)
            .put("sealReady", sealReady)
            .put("publicKey", if (sealReady) Numeric.toHexString(key) else "")
            .put("sealed", tally.optInt("sealed"))
            // multiopción: nombres y conteos PÚBLICOS de cada opción (paralelos por índice)
            .put("opciones", JSONArray(opciones)).put("conteo", JSONArray(conteo))
            .put("empate", decided && readWord(outcome, 1) != BigInteger.ZERO)
            .put("ganadora", if (decided) readWord(outcome, 2).toInt() else -1)
    }

    /** Las opciones de la boleta: el arreglo `opciones` del comando o, si no trae al menos dos,
     *  el bloque [[opciones]] … [[/opciones]] del detalle; como máximo 32. Si ninguno da dos ⇒ Sí/No. */
    private fun ballotOptions(cmd: JSONObject): List<String> {
        val fromField = mutableListOf<String>()
        // Blank entries are dropped before counting, so `["A", " "]` yields one option and falls
        // through to the detail block.
        val arr = cmd.optJSONArray("opciones")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val s = arr.optString(i).trim()
                if (s.isNotEmpty()) fromField.add(s)
            }
        }
        if (fromField.size >= 2) return fromField.take(32)
        // Without an opening tag `substringAfter` returns "", which filters to nothing. Without a
        // closing tag, everything after the opening tag is used, one option per non-blank line.
        val fromDetail = cmd.optString("detail")
            .substringAfter("[[opciones]]", "")
            .substringBefore("[[/opciones]]")
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (fromDetail.size >= 2) return fromDetail.take(32)
        // The Sí/No default applies when neither source gives at least two names.
        return listOf("Sí", "No")
    }

    /** Nombres de los asientos del comando (`asientos`), sin vacíos. */
    private fun seatNames(cmd: JSONObject): List<String> {
        val arr = cmd.optJSONArray("asientos") ?: return emptyList()
        val names = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val s = arr.optString(i).trim()
            if (s.isNotEmpty()) names.add(s)
        }
        return names
    }

    /**
     * This matches only the three spellings sí, si and no, after trimming and lowercasing.
     */
    private fun yesNoName(name: String): Boolean {
        val s = name.trim().lowercase()
        return s == "sí" || s == "si" || s == "no"
    }

    /** Índice de la opción elegida (sin distinguir mayúsculas); un Sí/No escrito con o sin acento
     *  se empareja con la opción Sí/No equivalente. -1 si no está. */
    private fun optionIndex(options: List<String>, choice: String): Int {
        val c = choice.trim()
        // The exact comparison ignores case but not accents, so "si" does not equal "Sí" here.
        val exact = options.indexOfFirst { it.equals(c, true) }
        if (exact >= 0) return exact
        if (!yesNoName(c)) return -1
        // For example, with options ["Sí", "No"] and choice "si", there is no exact match. The
        // choice is a yes/no name and wantNo is false, so index 0 is returned because "Sí" does
        // not start with "n".
        val wantNo = c.lowercase().startsWith("n")
        options.forEachIndexed { i, option ->
            if (yesNoName(option) && option.trim().lowercase().startsWith("n") == wantNo) return i
        }
        return -1
    }

    private fun readTexts(raw: String): List<String> = readDynamicTexts(raw)

    /**
     * This always asks `readFixedTexts` for exactly three texts.
     */
    private fun readSeatTrio(raw: String): List<String> = readFixedTexts(raw, 3)

    /** Llave pública PUBLICADA de la elección; vacío si no hay. */
    private fun publishedKey(contract: String, id: String): ByteArray = runCatching {
        // Any exception from the call or the decoding becomes an empty array, which keeps
        // `sealReady` false.
        readDynamicBytes(rpc.ethCall(contract, encode("electionKey", listOf(bytes32(id)))))
    }.getOrDefault(ByteArray(0))

    /** Llave pública PUBLICADA de la CEREMONIA; vacío si no hay. */
    private fun ceremonyKey(contract: String): ByteArray = runCatching {
        readDynamicBytes(rpc.ethCall(contract, encode("ceremonyPublicKey", emptyList())))
    }.getOrDefault(ByteArray(0))

    /** Decodifica el `bytes` dinámico de retorno (offset → largo → datos); vacío si está vacío o mal formado. */
    private fun readDynamicBytes(raw: String): ByteArray {
        val h = raw.removePrefix("0x")
        // At least two words, the offset and the length, are needed before anything is decoded.
        if (h.length < 128) return ByteArray(0)
        // The offset is given in bytes and doubled to count hex characters; 0x20 becomes 64.
        val offset = BigInteger(h.substring(0, 64), 16).toInt() * 2
        if (offset < 0 || h.length < offset + 64) return ByteArray(0)
        val len = BigInteger(h.substring(offset, offset + 64), 16).toInt()
        // For example, with offset 64 and len 3, the data spans characters 128–134, which is 6 hex
        // characters or 3 bytes.
        val end = offset + 64 + len * 2
        // A zero length also returns the empty array, so an unset key and a broken reply look the
        // same.
        if (len <= 0 || end > h.length) return ByteArray(0)
        return h.substring(offset + 64, end).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /** El registro PÚBLICO de la convocatoria = dos strings dinámicos (título · detalle). Vacío si no hay. */
    private fun readCall(raw: String): Pair<String, String> {
        val h = raw.removePrefix("0x")
        // decodifica el string dinámico i-ésimo del retorno (offset → largo → utf-8)
        fun str(i: Int): String {
            // Head word i holds the offset of the i-th string. A reply too short for that word
            // gives "", so an empty reply gives ("", "").
            if (h.length < (i + 1) * 64) return ""
            val offset = BigInteger(h.substring(i * 64, i * 64 + 64), 16).toInt() * 2
            if (offset < 0 || h.length < offset + 64) return ""
            val len = BigInteger(h.substring(offset, offset + 64), 16).toInt()
            val end = offset + 64 + len * 2
            // Unlike `readDynamicBytes`, a length of 0 is accepted here and decodes to "".
            if (len < 0 || end > h.length) return ""
            val bytes = h.substring(offset + 64, end).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            return bytes.toString(Charsets.UTF_8)
        }
        return str(0) to str(1)
    }

    /** Recorre hasta 40 boletas y clasifica la elección en claro de cada una (Sí / No / otras; las
     *  selladas se cuentan aparte). `myChoice` es la de la boleta cuyo nullifier coincide con el del
     *  votante. `cotejo` indica si lo contado cuadra con el total de boletas. Solo lectura. */
    private fun tallyBallots(to: String, id: String, ballots: Long, nullifier: String): JSONObject {
        // At most 40 ballots are fetched. With 45 ballots, only 40 are counted, so `cotejo` comes
        // out false.
        val cap = ballots.coerceAtMost(40).toInt()
        var si = 0; var no = 0; var otros = 0; var selladas = 0
        var mine = ""; var mineAt = 0L
        for (i in 0 until cap) {
            val ballot = rpc.ethCall(to, encode("getBallot", listOf(bytes32(id), Uint256(BigInteger.valueOf(i.toLong())))))
            val r = choiceOfBallot(ballot)
            if (r.sealed) {
                selladas++ // VOTO SECRETO: se cuenta, no se clasifica
            } else {
                // The comparison is lowercase but accent-sensitive apart from sí/si; any other
                // text, including an empty choice, counts as `otros`.
                when (r.choice.lowercase()) { "sí", "si" -> si++; "no" -> no++; else -> otros++ }
            }
            // el nullifier de la boleta ocupa la palabra 2 de la cabecera
            val raw = ballotHead(ballot)
            // Characters 128–192 of the head are word 2, compared case-insensitively with the
            // nullifier without its 0x. If several ballots match, the last one wins.
            if (raw.length >= 192 && raw.substring(128, 192).equals(nullifier.removePrefix("0x"), true)) {
                mine = r.choice; mineAt = r.castAt
            }
        }
        return JSONObject().put("si", si).put("no", no).put("otros", otros).put("sealed", selladas)
            .put("cotejo", (si + no + otros + selladas).toLong() == ballots).put("myChoice", mine).put("myCastAt", mineAt)
    }

    /** Quita el prefijo 0x y, si la palabra 0 es el offset de la tupla ABI (= 0x20), también esa palabra. */
    private fun ballotHead(raw: String): String {
        val h = raw.removePrefix("0x")
        // Stripping the leading 0x20 tuple offset makes the following word indices relative to the
        // tuple itself, so word 1 is the text offset and word 3 is `castAt`.
        return if (h.length >= 128 && BigInteger(h.substring(0, 64), 16) == BigInteger.valueOf(32L)) h.substring(64) else h
    }

    /** Lee de la boleta el texto en claro (offset en la palabra 1) y `castAt` (palabra 3).
     *  Un sobre sellado `eg-exp-secp256k1` no se interpreta; si no, `choice` sale del campo JSON "choice". */
    private fun choiceOfBallot(raw: String): BallotRead {
        val data = ballotHead(raw)
        // Four words (256 hex characters) are required, because `castAt` is read from word 3.
        if (data.length < 256) return BallotRead("", 0, false)
        // The text offset from word 1 is relative to the tuple start, which is where `data` begins
        // after `ballotHead`.
        val offset = BigInteger(data.substring(64, 128), 16).toInt() * 2
        if (offset < 0 || data.length < offset + 64) return BallotRead("", 0, false)
        val len = BigInteger(data.substring(offset, offset + 64), 16).toInt()
        if (len < 0 || offset + 64 + len * 2 > data.length) return BallotRead("", 0, false)
        val json = data.substring(offset + 64, offset + 64 + len * 2)
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray().toString(Charsets.UTF_8)
        val at = BigInteger(data.substring(192, 256), 16).toLong()
        // The envelope marker may appear anywhere in the decoded text. Such a ballot keeps its
        // `castAt` but has no choice.
        if (json.contains("eg-exp-secp256k1")) return BallotRead("", at, true)
        // The first `"choice"` string value is taken, ending at the next double quote. If it is
        // missing, the choice is empty.
        val choice = Regex("\"choice\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.getOrNull(1) ?: ""
        return BallotRead(choice, at, false)
    }

    /** Qué credencial le exige esta votación al elector, según el tablero. */
    private fun voteGate(id: String, board: String, at: String): VoteGate {
        // The contract queried is the stated one; a blank `at` falls back to the board's contract.
        val summon = if (at.isBlank()) boardOf(board) else at
        // The result of `rules(id)` is read slot by slot: word 0 is the schema, words 2–4 are
        // entity, municipality and district text, word 5 is an address and word 6 is text; word 1
        // is not read.
        val words = rpc.ethCall(summon, encode("rules", listOf(bytes32(id))))
        val schemaWord = readWord(words, 0)
        val entity = wordText(words, 2)
        val municipality = wordText(words, 3)
        val district = wordText(words, 4)
        val guide = wordAddress(words, 5)
        val task = wordText(words, 6)
        // contractLabel swallows call failures, so an empty or unreadable guide only yields an
        // empty label.
        val school = contractLabel(guide)

        // A zero schema word means no credential is required. schemaKey comes back empty, so
        // draftBallot skips the eligibility check.
        if (schemaWord == BigInteger.ZERO) {
            val fallback = if (board == "electoral") "civica" else "general"
            return VoteGate("", true, "", school, task, "", fallback, "Nacional")
        }
        val schemaKey = knownSchema(schemaWord)
        val kind = when {
            board == "electoral" || board == "convocation-electoral" -> "civica"
            // Only keys containing "Member" make a cooperative vote; a hex key from knownSchema
            // never does.
            schemaKey.contains("Member") -> "cooperativa"
            else -> "general"
        }
        // Jurisdicción: se muestra el nombre más fino que declara el contrato.
        val scope = when {
            // Non-civic votes get no scope. Otherwise the finest declared level wins: for example,
            // entity "A", municipality "B" and no district gives "Municipio B".
            kind != "civica" -> ""
            entity.isBlank() -> "Nacional"
            district.isNotBlank() -> "Distrito $district"
            municipality.isNotBlank() -> "Municipio $municipality"
            else -> "Entidad $entity"
        }

        // Se buscan las credenciales a nombre de esta dirección con el
        // esquema que pide la votación.
        val mine = requireAddress().lowercase()
        // A node is required only for a cooperative vote whose guide is non-empty and differs from
        // the fixed address; the credential's "node" claim must then equal the guide.
        val exigeNodo = kind == "cooperativa" && guide.isNotBlank() &&
            !guide.equals(
                "0xB3f65043feAAD68d63f0dA98D5976C7919062909",
                ignoreCase = true,
            )
        // The last colon-separated segment of the subject DID is compared, lowercased, with this
        // wallet's address. For example, "did:x:0xAbC…" matches when the wallet is 0xabc….
        val mismoSchema = credentials.filter {
            it.subjectDid.substringAfterLast(":").lowercase() == mine &&
                schemaMatches(it.schemaKey, schemaWord)
        }
        // La credencial que da el derecho es la vigente en cadena, no
        // cualquier copia del esquema; si la asamblea pide un nodo, tiene
        // que ser de ese nodo.
        val cred = mismoSchema.firstOrNull { item ->
            if (onChainStatus(item.credHash) != 1) return@firstOrNull false
            // Only credentials whose status from onChainStatus is 1 get this far. Without a node
            // requirement, the first such credential wins.
            if (!exigeNodo) return@firstOrNull true
            // The comparison ignores case because guide comes back checksum-cased from
            // wordAddress.
            peekJwt(item.jwt).claims.optString("node")
                .equals(guide, ignoreCase = true)
        }
        // With no credential, the claims are an empty object, so every later optString read gives
        // "".
        val claims = cred?.let { peekJwt(it.jwt).claims } ?: JSONObject()
        val nombreNodo = claims.optString("nodeName")
            .ifBlank { claims.optString("place") }
        // porque is filled here only for the node case. Any other ineligibility message comes from
        // the coverage check below or from draftBallot's generic text.
        var eligible = cred != null
        var porque = if (exigeNodo && cred == null) {
            "Esta asamblea pide la membresía de este nodo."
        } else ""
        // Si el elector tiene la credencial pero no cubre este orden, se dice
        // aquí, antes de registrar.
        if (kind == "civica" && cred != null && entity.isNotBlank()) {
            // Compares the order's jurisdiction with the credential's entity, municipality and
            // districtId claims.
            val cubre = coversOrder(
                entity, municipality, district,
                claims.optString("entity"),
                claims.optString("municipality"),
                claims.optString("districtId"),
            )
            if (!cubre) {
                eligible = false
                porque = "Tu credencial de elector no cubre este orden."
            }
        }
        // credHash is empty when no credential qualified; draftBallot turns that into a zero word.
        return VoteGate(schemaKey, eligible, cred?.credHash ?: "", school, task, nombreNodo, kind, scope, porque)
    }

    /**
     * Whether a declared credential covers the jurisdiction an order states:
     * no entity means the whole country; an entity must be matched; a
     * municipality is checked if the order names one; a district if it names one.
     */
    private fun coversOrder(
        orderEntity: String, orderMunicipality: String, orderDistrict: String,
        entity: String, municipality: String, district: String,
    ): Boolean {
        // Example: an order naming entity "X", no municipality and district "7" is covered by
        // claims "x ", "any", "7". The municipality is skipped, and the claims are trimmed and
        // compared ignoring case.
        if (orderEntity.isBlank()) return true
        if (!orderEntity.equals(entity.trim(), ignoreCase = true)) return false
        if (orderMunicipality.isNotBlank() &&
            !orderMunicipality.equals(municipality.trim(), ignoreCase = true)
        ) return false
        return orderDistrict.isBlank() ||
            orderDistrict.equals(district.trim(), ignoreCase = true)
    }

    /**
     * Bytes32 for a geographic bit: the stated value, or zero when the order
     * doesn't name one at that level.
     */
    private fun geoOrZero(value: String): Bytes32 {
        val clean = value.trim()
        // A level the order leaves empty becomes a word of 32 zero bytes, written as 64 hex zeros.
        return if (clean.isEmpty()) bytes32("0x" + "00".repeat(32))
        else asciiBytes32(clean)
    }

    /** A 20-byte address sitting in one word of an ABI reading; empty when zero. */
    private fun wordAddress(raw: String, index: Int): String {
        val hex = raw.removePrefix("0x")
        // Word n starts at hex offset n×64. A reading too short for that word yields "".
        val from = index * 64
        if (hex.length < from + 64) return ""
        val word = hex.substring(from, from + 64)
        // The address is the last 20 bytes of the word (40 hex digits after 24 of padding). An
        // all-zero address yields "".
        if (word.substring(24).all { it == '0' }) return ""
        return Keys.toChecksumAddress("0x" + word.substring(24))
    }

    /** A short ASCII text from one word of the rules' reading. */
    private fun wordText(raw: String, index: Int): String {
        val hex = raw.removePrefix("0x")
        val from = index * 64
        if (hex.length < from + 64) return ""
        val text = asciiFromBytes32("0x" + hex.substring(from, from + 64)).trim()
        // Text shorter than two characters, or holding any character outside printable ASCII
        // 32–126, yields "", so a slot that doesn't hold readable text is dropped.
        if (text.length < 2 || text.any { it.code !in 32..126 }) return ""
        return text
    }

    /** The contract's `name()`, read off the chain; empty when the call fails. */
    private fun contractLabel(address: String): String {
        // Only 42-character 0x strings are queried. The name is trimmed and cut to 80 characters.
        if (!address.startsWith("0x") || address.length != 42) return ""
        return runCatching {
            readAbiString(rpc.ethCall(address, encode("name", emptyList())))
        }.getOrDefault("").trim().take(80)
    }

    /**
     * The schema key for a schema word: a known one, else one of our
     * credentials', else the word itself in hex.
     */
    private fun knownSchema(schemaWord: BigInteger): String {
        // The fixed keys are tried first, then the caller's credentials, then the hex form. For
        // example, word 255 gives "0x" followed by 62 zeros and "ff".
        listOf("jalvenex:Member:v1", "jalvenex:Elector:v1", "jalvenex:DayPass:v1")
            .firstOrNull { schemaMatches(it, schemaWord) }?.let { return it }
        return credentials.firstOrNull { schemaMatches(it.schemaKey, schemaWord) }?.schemaKey
            ?: ("0x" + schemaWord.toString(16).padStart(64, '0'))
    }

    private fun schemaMatches(schemaKey: String, schemaWord: BigInteger): Boolean {
        // An id that strips to nothing is read as "0", so such a key matches only a zero word.
        val hex = schemaIdFromKey(schemaKey).removePrefix("0x").ifEmpty { "0" }
        return BigInteger(hex, 16) == schemaWord
    }

    /** «2 sí, 1 no» cuando la vista de resultado los muestra publicados. */
    private fun publishedResult(detail: String): Pair<Int, Int>? {
        // Only this exact wording matches. For example, "…: 2 sí, 1 no" gives (2, 1); toIntOrNull
        // returns null on counts too large for Int.
        val match = Regex("Resultado publicado por 2 de 3: (\\d+) sí, (\\d+) no")
            .find(detail) ?: return null
        val yes = match.groupValues[1].toIntOrNull() ?: return null
        val no = match.groupValues[2].toIntOrNull() ?: return null
        return yes to no
    }

    /** Qué es ese esquema para quien tendría que tenerlo. */
    private fun schemaTitle(schemaKey: String) = when {
        schemaKey.contains("Member") -> "una membresía"
        schemaKey.contains("Elector") -> "un elector"
        // Hex keys come from knownSchema's last fallback, when no known or held key matched.
        schemaKey.startsWith("0x") -> "la credencial que fijó quien abrió la votación"
        else -> schemaKey
    }

    /**
     * Where this payload's election lives: the stated contract when it is an
     * address, otherwise the one for its board.
     */
    private fun placed(payload: JSONObject): String {
        val stated = payload.optString("contract")
        // The stated contract is used only when it has the shape of an address; anything else
        // falls back to the board's contract.
        return if (stated.startsWith("0x") && stated.length == 42) stated
        else boardOf(payload.optString("board"))
    }

    /**
     * The sponsor of an election on `contract`, read off the chain. Empty when
     * there is none or the read fails.
     */
    private fun sponsorOf(contract: String, id: String): String = runCatching {
        // The first word of `sponsors(id)` is read as an address. A zero address or a failed call
        // both give "".
        wordAddress(rpc.ethCall(contract, encode("sponsors", listOf(bytes32(id)))), 0)
    }.getOrDefault("")

    /** The contract's own verdict on opening, read rather than guessed. */
    private fun assertVotingOpen(id: String, contract: String) {
        val words = rpc.ethCall(contract, encode("elections", listOf(bytes32(id))))
        // Status is word 2, opening word 4 and closing word 5. Only status 2 accepts votes, and a
        // zero opening or closing leaves that side unbounded.
        val status = readWord(words, 2).toInt()
        val opening = readWord(words, 4).toLong()
        val closing = readWord(words, 5).toLong()
        // Compared in seconds, matching the opening and closing words.
        val now = System.currentTimeMillis() / 1000
        when {
            status != 2 -> error("Esta votación no recibe votos.")
            opening > 0 && now < opening -> error("El periodo de votación aún no empieza.")
            closing > 0 && now > closing -> error("El periodo de votación ya cerró.")
        }
    }

    // ── The vote ─────────────────────────────────────────────────────────────

    /** Checks that the voter may vote and builds the ballot the contract takes. */
    private fun draftBallot(payload: JSONObject): BallotDraft {
        val id = payload.getString("id")
        val contract = placed(payload)
        // The open check runs before eligibility, so a closed election reports that first.
        assertVotingOpen(id, contract)
        val gate = voteGate(id, payload.optString("board"), contract)
        // Eligibility is enforced only when the election requires a schema.
        if (gate.schemaKey.isNotEmpty() && !gate.eligible) {
            error(
                gate.porque.ifBlank {
                    "Para votar hace falta " + schemaTitle(gate.schemaKey) + " activa a tu nombre."
                },
            )
        }
        val choice = payload.optString("choice").trim()
        if (choice.isEmpty()) throw IllegalArgumentException("Elige una opción")
        val board = payload.optString("board")
        // A non-zero word 6 means the ballot box encrypts the vote.
        val open = readWord(
            rpc.ethCall(contract, encode("elections", listOf(bytes32(id)))),
            6,
        ) == BigInteger.ZERO
        // `elections(id)` is read a second time here, for word 6.
        val encrypted = !open
        val ciphertext = payload.optString("ciphertext")
        // An encrypting box requires the caller to supply the hex ciphertext; it is never built
        // here.
        if (!open && !ciphertext.startsWith("0x")) {
            error("Esta urna cifra el voto. Falta el cifrado de la mesa.")
        }
        val nullifier = voteNullifier(requireAddress(), id)
        // A supplied ciphertext is used as-is. An open convocation sends no payload. Otherwise the
        // payload is JSON such as {"v":1,"choice":"Sí","n":"0x…"}.
        val cipher = when {
            ciphertext.startsWith("0x") -> Numeric.hexStringToByteArray(ciphertext)
            isConvocation(board) -> ByteArray(0)
            else -> ("{\"v\":1,\"choice\":" + JSONObject.quote(choice) + ",\"n\":" + JSONObject.quote(nullifier) + "}")
                .toByteArray(Charsets.UTF_8)
        }
        // With an empty payload, the ballot id is hashed from id, address, choice and the current
        // milliseconds, so repeated identical ballots still get distinct ids.
        val hashed = if (cipher.isEmpty()) {
            (id + ":" + requireAddress() + ":" + choice + ":" + System.currentTimeMillis())
                .toByteArray(Charsets.UTF_8)
        } else cipher
        // Hash.sha3 is Keccak-256, which yields a 32-byte id.
        val ballotId = Numeric.toHexString(Hash.sha3(hashed))
        // A zero word stands for "no credential" in the contract call.
        val credHash = gate.credHash.ifBlank { "0x" + "00".repeat(32) }
        // Only open convocations send an option index. Encrypted ones, and other boards, send an
        // empty list.
        val choices: List<Uint8> = if (isConvocation(board) && open) {
            val index = optionIndex(
                readTexts(rpc.ethCall(contract, encode("optionsOf", listOf(bytes32(id))))),
                choice,
            )
            // optionIndex returns a negative number when the choice is not among the contract's
            // options.
            if (index < 0) throw IllegalArgumentException("Esa opción no está en la boleta.")
            listOf(Uint8(index.toLong()))
        } else emptyList()
        return BallotDraft(contract, board, id, ballotId, cipher, choices, nullifier, credHash, encrypted)
    }

    /** The `cast` transaction for a ballot, paid from the wallet. */
    private fun castPlan(payload: JSONObject): Planned {
        val draft = draftBallot(payload)
        // The convocation `cast` takes an extra uint8 array between cipher and nullifier. The
        // argument order must match the contract's function exactly, or the selector and encoding
        // differ.
        val data = if (isConvocation(draft.board)) {
            encode(
                "cast",
                listOf<Type<*>>(
                    bytes32(draft.id),
                    bytes32(draft.ballotId),
                    DynamicBytes(draft.cipher),
                    DynamicArray(Uint8::class.java, draft.choices),
                    bytes32(draft.nullifier),
                    bytes32(draft.credHash),
                ),
            )
        } else {
            encode(
                "cast",
                listOf(
                    bytes32(draft.id),
                    bytes32(draft.ballotId),
                    DynamicBytes(draft.cipher),
                    bytes32(draft.nullifier),
                    bytes32(draft.credHash),
                ),
            )
        }
        // The transaction goes to the voting contract with zero value.
        return Planned("Registrar voto", draft.contract, data, BigInteger.ZERO)
    }

    /** Casts a vote, through the organization when it pays, else from the wallet. */
    private fun castElection(payload: JSONObject): JSONObject {
        // Only the exact value "organizacion" routes through the sponsor; anything else pays from
        // the wallet.
        if (payload.optString("pagar") == "organizacion") {
            val tx = relayCast(payload)
            return JSONObject().put("txHash", tx).put("choice", payload.optString("choice"))
        }
        val plan = castPlan(payload)
        val tx = send(plan.to, plan.data, plan.value)
        return JSONObject().put("txHash", tx).put("choice", payload.optString("choice"))
    }

    /** Signs the sponsorship hash and hands the ballot to the sponsoring organization. */
    private fun relayCast(payload: JSONObject): String {
        val draft = draftBallot(payload)
        // Relaying is offered only for convocation boards.
        if (!isConvocation(draft.board)) {
            error("Esta votación se paga desde la cartera.")
        }
        // The contract must name a sponsor for this election.
        if (sponsorOf(draft.contract, draft.id).isBlank()) {
            error("Esta votación la paga cada persona.")
        }
        // The contract computes the digest from the same arguments `cast` takes, so the signature
        // covers exactly the ballot sent.
        val digest = rpc.ethCall(
            draft.contract,
            encode(
                "sponsorshipHash",
                listOf<Type<*>>(
                    bytes32(draft.id),
                    bytes32(draft.ballotId),
                    DynamicBytes(draft.cipher),
                    DynamicArray(Uint8::class.java, draft.choices),
                    bytes32(draft.nullifier),
                    bytes32(draft.credHash),
                ),
            ),
        )
        // The wallet key signs the digest returned by the contract.
        val signature = personalSignHex(requireSecrets().privateKey, digest)
        // The first option index is sent, or 0 when the list is empty, as for an encrypted ballot.
        val choiceIndex = draft.choices.firstOrNull()?.value?.toInt() ?: 0
        val body = JSONObject()
            .put("id", draft.id)
            .put("board", draft.board)
            .put("contract", draft.contract)
            .put("voter", requireAddress())
            .put("ballotId", draft.ballotId)
            .put("ciphertext", if (draft.cipher.isEmpty()) "0x" else Numeric.toHexString(draft.cipher))
            .put("nullifier", draft.nullifier)
            .put("credHash", draft.credHash)
            .put("signature", signature)
            .put("secret", draft.secret)
            .put("choice", choiceIndex)
        // The response must be JSON; its "tx" field is the relayed transaction hash.
        val tx = JSONObject(
            httpJson("POST", "$DOOR/api/convocatoria/patrocinar", body.toString()),
        ).optString("tx")
        // A missing or non-hex "tx" is treated as failure.
        if (!tx.startsWith("0x")) {
            error("La organización no devolvió la transacción.")
        }
        return tx
    }

  /* -------------------------- la convocatoria ---------------------------- */

  /** Dirección del patrocinador que paga el gas. */
  private fun sponsorAccount(): JSONObject {
    val body = httpJson("GET", "$DOOR/api/convocatoria/patrocinador", null)
    val address = JSONObject(body).optString("address")
    // A 42-character value is "0x" plus 40 hex digits, the length of an account address; anything
    // else stops here.
    check(address.startsWith("0x") && address.length == 42) { "Esta puerta no tiene la cuenta que paga el gas." }
    // Returns a fresh object holding only the address, whatever else the response carried.
    return JSONObject().put("address", address)
  }

  /** Llamada HTTP que lanza el mismo mensaje en claro que leyó la puerta. */
  private fun httpJson(method: String, url: String, body: String?): String {
    val connection = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
      requestMethod = method
      // The connect timeout is 20 seconds and the read timeout is 90 seconds, which leaves room
      // for slow write responses.
      connectTimeout = 20000
      readTimeout = 90000
      setRequestProperty("accept", "application/json")
      if (body != null) { doOutput = true; setRequestProperty("content-type", "application/json") }
    }
    // The body is written before responseCode is read, because reading the status is what sends
    // the request.
    if (body != null) connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    val status = connection.responseCode
    // errorStream can be null, and orEmpty then leaves text as "".
    val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
      ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
    if (status !in 200..299) {
      // runCatching covers error bodies that are not JSON; a missing or blank "error" falls back
      // to the generic message.
      val error = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
      throw IllegalStateException(error.ifBlank { "La organización no pudo escribir el voto." })
    }
    return text
  }

  /** Nullificador del voto de esta elección desde la cuenta: keccak256 de la dirección y el id en ABI. */
  private fun voteNullifier(address: String, electionId: String): String {
    // Each ABI value is padded to 32 bytes, so the preimage is 64 bytes, and Hash.sha3 applies
    // keccak256 to it.
    val preimage = TypeEncoder.encode(Address(address)) + TypeEncoder.encode(bytes32(electionId))
    return Numeric.toHexString(Hash.sha3(Numeric.hexStringToByteArray(preimage)))
  }

  private fun ballotPlans(payload: JSONObject): List<Planned> {
    val title = payload.optString("title").trim()
    require(title.isNotEmpty()) { "Pon un título" }
    val options = ballotOptions(payload)
    // 0 con hasta dos opciones, 1 con más de dos.
    val boardKind = if (options.size > 2) 1 else 0
    val organization = payload.optString("board") == "organization" || payload.optString("caso") == "cooperativa" || payload.optString("caso") == "general"
    var electionId = payload.optString("id")
    // When no id is given, it is the keccak256 of "title:millis". It is stored back so the caller
    // and later calls share the same id.
    if (electionId.isBlank()) electionId = Numeric.toHexString(Hash.sha3((title + ':' + System.currentTimeMillis()).toByteArray(Charsets.UTF_8)))
    payload.put("id", electionId)
    // The start time is in Unix seconds, matching the Uint64 fields below.
    val now = System.currentTimeMillis() / 1000
    // The default is 7 days, clamped to 1..90. For example, days=120 gives an end of now + 90 ×
    // 86400 seconds.
    val days = payload.optInt("days", 7).coerceIn(1, 90)

    // El caso decide el esquema de la credencial que se pide para votar.
    val caso = payload.optString("caso").ifBlank { if (organization) "cooperativa" else "civica" }
    val schemaKey = when (caso) {
      "civica" -> "jalvenex:Elector:v1"
      "cooperativa" -> "jalvenex:Member:v1"
      else -> payload.optString("schemaKey").ifBlank { "jalvenex:DayPass:v1" }
    }
    val detail = payload.optString("detail").trim()
    // "civica" is always secret; other cases are secret only when the payload asks for it.
    val secret = caso == "civica" || payload.optBoolean("secret")
    val board = if (caso == "civica") "convocation-electoral" else "convocation-organization"
    payload.put("board", board)
    val boardAddress = boardOf(board)

    // El voto secreto pide la llave pública comprimida de la ceremonia.
    val publicKey = if (secret) {
      // A secret vote needs exactly two options, each accepted by yesNoName.
      check(options.size == 2 && options.all { yesNoName(it) }) { "El voto secreto en el teléfono es de sí o no." }
      val key = payload.optString("llave").trim()
      // 2 + 66 characters is the hex of 33 bytes, the size of a compressed elliptic-curve public
      // key.
      check(key.startsWith("0x") && key.length == 2 + 33 * 2) { "Arma la ceremonia 2 de 3 en el escritorio CiGo antes de publicar." }
      val bytes = Numeric.hexStringToByteArray(key)
      // A compressed key starts with 0x02 or 0x03, and any other prefix is rejected.
      check(bytes.size == 33 && (bytes[0] == 2.toByte() || bytes[0] == 3.toByte())) { "La llave de la ceremonia no es válida." }
      bytes
    } else ByteArray(0)

    // A secret vote needs exactly three seat names. Otherwise three empty strings still fill the
    // fixed three-slot array.
    val seats = seatNames(payload).let { if (secret) it.also { names -> require(names.size == 3) { "Nombra los tres asientos antes de convocar." } } else listOf("", "", "") }
    // This order is the shared head of every open call; the cases below only append to it.
    val params = listOf<Type<*>>(
      bytes32(electionId),
      Uint8(boardKind.toLong()),
      Uint64(BigInteger.valueOf(now)),
      Uint64(BigInteger.valueOf(now + days * 86400L)),
      DynamicBytes(publicKey),
      Uint8(1),
      DynamicArray(Utf8String::class.java, options.map { Utf8String(it) }),
      // string[3] holds dynamic items, so it goes by offset like a tuple; web3j's StaticArray3 would write it inline.
      object : DynamicStruct(Utf8String(seats[0]), Utf8String(seats[1]), Utf8String(seats[2])) { override fun getTypeAsString() = "string[3]" },
    )
    val plans = mutableListOf<Planned>()
    when (caso) {
      "civica" -> {
        // A blank "orden" means a national count with no geographic fields.
        val orden = payload.optString("orden").ifBlank { "nacional" }
        if (orden == "nacional") {
          plans += Planned("Abrir la votación", boardAddress, encode("openElection", params), BigInteger.ZERO)
        } else {
          // Entidad, municipio y distrito identifican el conteo local.
          val entidad = payload.optString("entity").trim()
          // The municipality is read only for "municipio" and "distrito" scopes, and the district
          // only for "distrito"; otherwise each stays empty.
          val municipio = if (orden == "municipio" || orden == "distrito") payload.optString("municipality").trim() else ""
          val distrito = if (orden == "distrito") payload.optString("district").trim() else ""
          // The entity is always required for local counts, for example "09".
          require(entidad.length >= 2) { "La entidad usa al menos dos caracteres, por ejemplo 09." }
          require(orden != "municipio" || municipio.length >= 2) { "El municipio usa al menos dos caracteres." }
          require(orden != "distrito" || distrito.length >= 2) { "El distrito usa al menos dos caracteres." }
          require(municipio.isEmpty() || municipio.length >= 2) { "El municipio usa al menos dos caracteres." }
          // The three geographic values follow the shared parameters in the order entity,
          // municipality, district.
          val local = params + listOf(asciiBytes32(entidad), geoOrZero(municipio), geoOrZero(distrito))
          plans += Planned("Abrir la votación", boardAddress, encode("openLocal", local), BigInteger.ZERO)
        }
      }
      "cooperativa" -> {
        // Al nodo cuando se nombra; si no, al escritorio.
        val node = payload.optString("node").trim()
        // A well-formed node address opens the vote for that node. Otherwise the call goes to the
        // fixed desk address with the same schema id.
        if (node.startsWith("0x") && node.length == 42)
          plans += Planned("Abrir la votación", boardAddress, encode("openForNode", params + listOf(Address(node), bytes32(schemaIdFromKey(schemaKey)))), BigInteger.ZERO)
        else
          plans += Planned("Abrir la votación", boardAddress, encode("openForDesk", params + listOf(Address("0xB3f65043feAAD68d63f0dA98D5976C7919062909"), bytes32(schemaIdFromKey(schemaKey)))), BigInteger.ZERO)
      }
      else ->
        plans += Planned("Abrir la votación", boardAddress, encode("openForDesk", params + listOf(Address("0xB3f65043feAAD68d63f0dA98D5976C7919062909"), bytes32(schemaIdFromKey(schemaKey)))), BigInteger.ZERO)
    }
    // Publica el título y el detalle de la convocatoria.
    plans += Planned("Publicar la convocatoria", boardAddress, encode("convoke", listOf(bytes32(electionId), Utf8String(title), Utf8String(detail))), BigInteger.ZERO)
    // Si paga la organización, se le deja el gas de la elección.
    if (payload.optString("paga") == "organizacion") {
      // The sponsor address comes from the payload and must have the 42-character address form.
      val sponsor = payload.optString("sponsor")
      check(sponsor.startsWith("0x") && sponsor.length == 42) { "La cuenta de la organización no está disponible. Puedes pagar el gas tú." }
      plans += Planned("Dejar el gas a la organización", boardAddress, encode("sponsorElection", listOf(bytes32(electionId), Address(sponsor))), BigInteger.ZERO)
    }
    // Plans stay in build order: opening first, then publishing, then any sponsorship, so the
    // election exists before the later calls name its id.
    return plans
  }

  /**
   * Only "to" is required, and getString throws without it. The label defaults to "Transacción",
   * data to "0x", value to "0" and valueKind to "protocol".
   */
  private fun plannedFrom(payload: JSONObject): Planned = Planned(payload.optString("label", "Transacción"), payload.getString("to"), payload.optString("data", "0x"), weiOf(payload.optString("value", "0")), payload.optString("valueKind", "protocol"))

  private fun quotePlans(plans: List<Planned>): JSONObject {
    val lines = JSONArray()
    var network = BigInteger.ZERO
    var protocol = BigInteger.ZERO
    val from = requireAddress()
    // One gas price, read once, prices every plan in the list.
    val gasPrice = rpc.gasPrice()
    plans.forEach { plan ->
      // Si la estimación falla, se usa un gas fijo de 180000.
      val gas = runCatching { rpc.estimateGas(from, plan.to, plan.data, plan.value) }.getOrDefault(BigInteger.valueOf(180000))
      // For example, the fallback 180000 gas at a price of 1,000,000,000 wei gives a fee of
      // 180,000,000,000,000 wei.
      val fee = gas.multiply(gasPrice)
      network = network.add(fee)
      protocol = protocol.add(plan.value)
      // Each line keeps its own fee and value, so the caller can show a per-transaction breakdown
      // next to the totals.
      lines.put(JSONObject().put("label", plan.label).put("network", formatPas(fee)).put("protocol", formatPas(plan.value)).put("valueKind", plan.valueKind))
    }
    // The total is network fees plus protocol values, each formatted with formatPas.
    return JSONObject().put("lines", lines).put("network", formatPas(network)).put("protocol", formatPas(protocol)).put("total", formatPas(network.add(protocol)))
  }

// Routines that check signed payloads, FIEL document proofs and document proofs,
// and build their result objects.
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
        val certificate = payload.optString("certificate")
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
        var fingerprint = ""
        var signatureValid = false
        var certificateError = ""
        // Without a certificate, signatureValid stays false and the reason goes to jwtError.
        if (certificate.isBlank()) {
            certificateError = "La prueba no trae el certificado."
        } else try {
            val x509 = certificateFacts(certificate)
            fingerprint = x509.first
            subject = x509.second
            // The signature over the message's UTF-8 bytes is checked only when the certificate's
            // first fact equals credHash, case-insensitively. Otherwise signatureOk stays false
            // without an error text.
            if (fingerprint.equals(credHash, true)) signatureValid = verifyOfficial(certificate, rawMsg.toByteArray(Charsets.UTF_8), sig)
        } catch (e: Throwable) {
            // Throwable is caught, so any certificate failure is reported as text instead of
            // aborting the whole result.
            certificateError = e.message ?: "No pude leer el certificado."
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
            .put("hasCredential", certificate.isNotBlank())
            .put("jwtValid", false)
            .put("jwtError", certificateError)
            .put("onChainStatus", "")
            .put("chainStatusError", "")
            .put("credHash", credHash)
            .put("schemaKey", payload.optString("schema"))
            .put("issuerDid", "")
            .put("subjectDid", "")
            .put("claims", JSONObject().put("subject", subject).put("fingerprint", fingerprint))
            .put("fileChecked", fileChecked)
            .put("fileMatch", match)
            .put("messageOk", messageOk && hash.equals(fileHash, true) && fingerprint.equals(credHash, true))
            .put("signatureOk", signatureValid)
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
        // With no credential, view is null, which forces jwtValid, messageOk and signatureOk to
        // false and skips the status lookup.
        val view = if (jwt.isBlank()) null else verifyJwt(jwt)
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
        val messageOk = view?.valid == true && senderOk && sender.equals(view.credHash, true) && hash.equals(fileHash, true)
        // Keeps the segment after the last colon: "a:b:0xabc" gives "0xabc". Only a "0x" value
        // counts as an address for the signature and writer checks.
        val subjectAddress = view?.subjectDid?.substringAfterLast(":") ?: ""
        val subjectIsAddress = subjectAddress.startsWith("0x")
        // runCatching turns a throwing signature check into false.
        val signatureOk = view?.valid == true && subjectIsAddress && runCatching { personalSignedBy(rawMsg.toByteArray(Charsets.UTF_8), sig, subjectAddress) }.getOrDefault(false)
        var statusError = ""
        // Status -1 means the credential was invalid, had no hash, or the lookup failed. The
        // lookup's error text is kept in statusError.
        val status = if (view?.valid == true && view.credHash.isNotEmpty()) try {
            onChainStatus(view.credHash)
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
            val writerOk = !subjectIsAddress || writer.equals(subjectAddress, true)
            txOk = okResult && text == rawMsg && writerOk
            txError = when {
                !found -> "No encontré esa transacción en Paseo."
                !okResult -> "La transacción no quedó aceptada."
                text != rawMsg -> "La transacción no lleva esta huella."
                !writerOk -> "La transacción la escribió otra cuenta."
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
            .put("jwtValid", view?.valid == true)
            .put("jwtError", view?.error ?: "")
            .put("onChainStatus", if (status >= 0) STATUS_LABELS.getOrElse(status) { status.toString() } else "")
            .put("chainStatusError", statusError)
            .put("credHash", view?.credHash ?: "")
            .put("schemaKey", view?.schemaKey ?: "")
            .put("issuerDid", view?.issuerDid ?: "")
            .put("subjectDid", view?.subjectDid ?: "")
            .put("claims", if (view?.valid == true) JSONObject(view.claims.toString()) else JSONObject())
            .put("fileChecked", fileChecked)
            .put("fileMatch", match)
            .put("messageOk", messageOk)
            .put("signatureOk", signatureOk)
            .put("anchorOk", txOk)
            .put("block", txBlock)
            .put("chainAt", txWhen)
            .put("anchorError", txError)
    }

    /** Lee una anchor e incluye el timestamp on-chain de su bloque. */
    private fun readAnchor(hash: String): JSONObject {
        // A missing transaction returns only found=false, without fetching the receipt or block.
        val tx = rpc.getTransaction(hash) ?: return JSONObject().put("found", false)
        val receipt = rpc.getReceipt(hash)
        // ok is true only for status exactly "0x1", so a missing receipt reads as not ok.
        val ok = receipt?.optString("status") == "0x1"
        val blockNumber = hexLong(receipt?.optString("blockNumber").orEmpty())
        // chainAt stays in the block's own timestamp units, unlike incomingSince, which multiplies
        // by 1000. It is 0 when there is no block number.
        val chainAt = if (blockNumber > 0) {
            rpc.getBlock(blockNumber)?.optString("timestamp")?.let { hexLong(it) } ?: 0L
        } else 0L
        val input = tx.optString("input")
        // Calldata is decoded as UTF-8 text, and becomes an empty string if the hex cannot be
        // parsed.
        val text = runCatching { String(Numeric.hexStringToByteArray(input), Charsets.UTF_8) }.getOrDefault("")
        return JSONObject()
            .put("found", true)
            .put("ok", ok)
            .put("from", tx.optString("from"))
            .put("input", text)
            .put("block", blockNumber)
            .put("chainAt", chainAt)
    }

    private fun signExtrinsic(body: JSONObject): JSONObject {
        // Fails both when the vault is locked and when it holds no mnemonic.
        val mnemonic = requireSecrets().mnemonic ?: error("Mnemonic requerido")
        // Any scheme other than "ed25519", including none, signs with sr25519.
        val scheme = if (body.optString("scheme") == "ed25519") "ed25519" else "sr25519"
        val payload = Numeric.hexStringToByteArray(body.getString("payloadHex"))
        // ISO-8859-1 preserva 1:1 los bytes crudos del payload.
        val signature = signSubstrate(scheme, mnemonic, String(payload, Charsets.ISO_8859_1))
        return JSONObject().put("scheme", scheme).put("signature", signature)
    }

    private fun addresses(): JSONObject {
        val evm = requireAddress()
        // A locked vault reports hasMnemonic=false rather than failing. The evm lookup above can
        // still throw.
        val secrets = secrets.invoke()
        return JSONObject()
            .put("did", formatDid(settings.network, evm))
            .put("evm", evm)
            .put("hasMnemonic", secrets?.mnemonic != null)
            .put("network", settings.network)
            .put("rpcUrl", settings.rpcUrl)
    }

    private fun balance(): JSONObject {
        val wei = rpc.getBalance(requireAddress())
        // A failed block-number call becomes 0, while a failed balance call propagates.
        val block = runCatching { rpc.blockNumber() }.getOrDefault(0L)
        return JSONObject()
            .put("wei", wei.toString())
            .put("formatted", formatWei(wei))
            .put("network", settings.network)
            .put("block", block)
    }

    /**
     * Escanea los últimos 48 bloques (sin bajar de `fromBlock`) buscando
     * transferencias nativas entrantes a la cuenta desde otra dirección.
     * `head` es el último bloque escaneado.
     */
    private fun incomingSince(fromBlock: Long): JSONObject {
        val me = requireAddress()
        val head = rpc.blockNumber()
        val span = 48L
        // Example: with head 1000 and fromBlock 900, start is 952. With fromBlock 990, start is
        // 990. With head 20, start is max(fromBlock, -28), floored at 0. The loop includes head.
        val start = maxOf(fromBlock, head - span).coerceAtLeast(0L)
        val rows = JSONArray()
        var n = start
        while (n <= head) {
            // A block that fails to load is skipped silently.
            val block = runCatching { rpc.getBlock(n) }.getOrNull()
            val list = block?.optJSONArray("transactions")
            if (list != null) {
                for (i in 0 until list.length()) {
                    // Only full transaction objects are read. Entries that are plain hash strings
                    // give null and are skipped.
                    val tx = list.optJSONObject(i) ?: continue
                    if (!tx.optString("to").equals(me, ignoreCase = true)) continue
                    val wei = hexWei(tx.optString("value", "0x0"))
                    if (wei.signum() <= 0) continue
                    val from = tx.optString("from")
                    if (from.equals(me, ignoreCase = true)) continue
                    // The block timestamp is converted to milliseconds, or 0 if it cannot be
                    // parsed.
                    val at = block?.optString("timestamp")?.let { runCatching { Numeric.toBigInt(it).toLong() * 1000L }.getOrDefault(0L) } ?: 0L
                    rows.put(
                        JSONObject()
                            .put("hash", tx.optString("hash"))
                            .put("from", from)
                            .put("wei", wei.toString())
                            .put("formatted", formatWei(wei))
                            .put("block", n)
                            .put("at", at),
                    )
                }
            }
            n++
        }
        return JSONObject().put("head", head).put("rows", rows)
    }

    /**
     * A blank value or unparseable hex yields zero, so the transaction is dropped by the signum
     * check. For example, "0x0a" gives 10.
     */
    private fun hexWei(hex: String): BigInteger =
        runCatching { BigInteger(hex.trim().removePrefix("0x").ifBlank { "0" }, 16) }.getOrDefault(BigInteger.ZERO)

    private fun ping(): JSONObject {
        val chain = rpc.chainId()
        return JSONObject()
            .put("ok", true)
            .put("chainId", chain)
            .put("didRegistry", settings.addresses.didRegistry)
    }

    private fun send(to: String, data: String, value: BigInteger = BigInteger.ZERO): String {
        val secrets = requireSecrets()
        // Cadena de la red activa; si no está mapeada se consulta al RPC.
        val chainId = CHAIN_ID[settings.network] ?: rpc.chainId()
        return sendContract(rpc, secrets.privateKey, chainId, to, data, value)
    }

    /**
     * Firma y envía una transacción genérica y devuelve su hash, el bloque y el
     * costo (`feeWei`) leídos del recibo.
     */
    private fun sendNoted(body: JSONObject): JSONObject {
        // data defaults to "0x" and value to "0", so a body with only "to" sends an empty call.
        val tx = send(body.getString("to"), body.optString("data", "0x"), weiOf(body.optString("value", "0")))
        // No abortar si el recibo no está disponible aún: la transacción ya se
        // emitió y el hash se devuelve igual.
        val receipt = runCatching { rpc.getReceipt(tx) }.getOrNull()
        val block = hexLong(receipt?.optString("blockNumber").orEmpty())
        val gasUsed = hexBig(receipt?.optString("gasUsed").orEmpty())
        // effectiveGasPrice is preferred, and the legacy gasPrice field is used only when it is
        // blank.
        val gasPrice = hexBig(receipt?.optString("effectiveGasPrice").orEmpty().ifBlank {
            receipt?.optString("gasPrice").orEmpty()
        })
        // Example: gasUsed 0x5208 (21000) times gasPrice 0x3b9aca00 (1000000000) gives
        // "21000000000000". If either is absent, feeWei is an empty string.
        val feeWei = if (gasUsed != null && gasPrice != null) gasUsed.multiply(gasPrice).toString() else ""
        return JSONObject().put("txHash", tx).put("block", block).put("feeWei", feeWei)
    }

    /**
     * Blank, bare "0x" or unparseable input all give 0, so callers cannot tell a missing value
     * from zero.
     */
    private fun hexLong(hex: String): Long {
        val clean = hex.trim()
        if (clean.isBlank() || clean == "0x") return 0L
        return runCatching { Numeric.toBigInt(clean).toLong() }.getOrDefault(0L)
    }

    /**
     * Unlike hexLong, this returns null for missing input, which lets sendNoted leave feeWei empty
     * instead of reporting 0.
     */
    private fun hexBig(hex: String): BigInteger? {
        val clean = hex.trim()
        if (clean.isBlank() || clean == "0x") return null
        return runCatching { Numeric.toBigInt(clean) }.getOrNull()
    }

    private fun requireSecrets(): VaultSecrets = secrets() ?: error("Aura bloqueada")
    private fun String.readUint() = readUint(this)
    private fun requireAddress(): String = address() ?: addressFromPrivateKey(requireSecrets().privateKey)
    /**
     * Without a "token" field, the native token is returned.
     */
    private fun token(body: JSONObject) =
        body.optString("token", NATIVE_TOKEN)
    private fun txResult(hash: String) = JSONObject().put("tx", hash)

    /**
     * Being a data class with a ByteArray field, its equals and hashCode compare cipher by
     * reference, not by content.
     */
    private data class BallotDraft(
        val contract: String,
        val board: String,
        val id: String,
        val ballotId: String,
        val cipher: ByteArray,
        val choices: List<Uint8>,
        val nullifier: String,
        val credHash: String,
        val secret: Boolean,
    )

    private data class BallotRead(
        val choice: String,
        val castAt: Long,
        val sealed: Boolean,
    )

    /**
     * value is a BigInteger, so amounts beyond Long range stay exact.
     */
    private data class Planned(
        val label: String,
        val to: String,
        val data: String,
        val value: BigInteger,
        val valueKind: String = "protocol",
    )

    /**
     * caso defaults to "general", while the other optional strings default to empty.
     */
    private data class VoteGate(
        val schemaKey: String,
        val eligible: Boolean,
        val credHash: String,
        val place: String = "",
        val org: String = "",
        val node: String = "",
        val caso: String = "general",
        val orden: String = "",
        val porque: String = "",
    )
}
