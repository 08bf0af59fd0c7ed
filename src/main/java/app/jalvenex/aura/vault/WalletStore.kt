/*
 * Persists the wallet as one pretty-printed JSON document and rebuilds it on load. WalletStore
 * owns the file, and its encode and decode turn each part of WalletFile into JSON through the
 * top-level helper pairs (identity, vault, credentials, settings). A write followed by a read
 * gives back the same state, because JSONObject.put drops keys whose value is null and the readers
 * map an absent or empty string back to null. The same file also holds the built-in contract
 * address sets and the network-to-RPC lookup that the settings defaults draw on.
 */
package app.jalvenex.aura.vault

import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads and writes the whole wallet state in one step; partial updates are not kept, so every save
 * replaces the file.
 */
class WalletStore(private val file: File) {
  fun load(): WalletFile {
    // A first run with no file yet gets an empty default WalletFile instead of an error.
    if (!file.exists()) return WalletFile()
    // Malformed JSON makes the JSONObject constructor throw, and that exception reaches the
    // caller.
    return decode(JSONObject(file.readText()))
  }

  fun save(state: WalletFile) {
    // Creates any missing parent directories so that the first save into a new location succeeds.
    file.parentFile?.mkdirs()
    // Indented with two spaces; writeText truncates the old content, so a save never merges with
    // earlier data.
    file.writeText(encode(state).toString(2))
  }

  /**
   * Identity and vault are written only when present, while the four lists and settings are always
   * written, even when empty.
   */
  private fun encode(state: WalletFile): JSONObject = JSONObject().apply {
    state.identity?.let { put("identity", identityJson(it)) }
    state.vault?.let { put("vault", vaultJson(it)) }
    put("credentials", JSONArray().apply { state.credentials.forEach { put(credentialJson(it)) } })
    put("settings", settingsJson(state.settings))
    put("trustedSites", JSONArray().apply {
      state.trustedSites.forEach {
        put(JSONObject()
          .put("origin", it.origin)
          .put("issuerDid", it.issuerDid)
          .put("verifiedAt", it.verifiedAt)
          .put("expiresAt", it.expiresAt))
      }
    })
    put("knownNodes", JSONArray().apply {
      state.knownNodes.forEach {
        // Each known node is a pair whose first value is the address and whose second is the name.
        put(JSONObject().put("address", it.first).put("name", it.second))
      }
    })
  }

  /**
   * Every section is optional at the top level: missing arrays become empty lists and missing
   * settings become AuraSettings() defaults. Inside an entry, missing required keys make getString
   * throw.
   */
  private fun decode(root: JSONObject): WalletFile {
    val identity = root.takeIf { it.has("identity") }?.getJSONObject("identity")?.let(::identityOf)
    val vault = root.takeIf { it.has("vault") }?.getJSONObject("vault")?.let(::vaultOf)
    val creds = root.optJSONArray("credentials") ?: JSONArray()
    val trusted = root.optJSONArray("trustedSites") ?: JSONArray()
    val nodes = root.optJSONArray("knownNodes") ?: JSONArray()
    return WalletFile(
      identity = identity,
      vault = vault,
      credentials = (0 until creds.length()).map { credentialOf(creds.getJSONObject(it)) },
      settings = root.takeIf { it.has("settings") }?.getJSONObject("settings")?.let(::settingsOf) ?: AuraSettings(),
      trustedSites = (0 until trusted.length()).map {
        val o = trusted.getJSONObject(it)
        // All four fields are required, so a trusted-site entry without one of them fails the
        // whole load.
        TrustedSite(o.getString("origin"), o.getString("issuerDid"), o.getString("verifiedAt"), o.getString("expiresAt"))
      },
      knownNodes = (0 until nodes.length()).map {
        val o = nodes.getJSONObject(it)
        o.getString("address") to o.getString("name")
      },
    )
  }
}

// Contract addresses on the Paseo testnet
fun paseoAddresses() = ContractAddresses(
  protocolTreasury = "0x45e8ade918FB36867325E298a5A76180dd1DFF99",
  disCOFactory = "0x5639B2E79C09e0412c35589F4A7FDF68Cc0A1123",
  jalvenexNode = "0xCc340938b25AA8D2C08760735611Ae57e75F8786",
  didRegistry = "0xe7e10dD5fd25053A3c35EDa8A771753B3E57D907",
  schemaRegistry = "0xe76472ff2212B5aC8E027120043D30D520BD86B1",
  attesterRegistry = "0x963eA758320e5273885EEF53bE99c608d5C555AB",
  credentialStatusRegistry = "0xw767Ux4B16626594405a7707O73IcK7464t9p098",
  nameRegistry = "0x76b82117623Cc3793e0FA3768aE16A123Eaf9134",
  complianceZkVerifier = "0x4BA2dfc1Cbb370C3712fe011d9333bfb0CE0419E",
  ecosystemLabNode = "0x99125a8024220e6A757282C9B07524B411872E2E",
)

// Contract addresses on a local Hardhat node
fun hardhatAddresses() = ContractAddresses(
  protocolTreasury = "0x5FbDB2315678afecb367f032d93F642f64180aa3",
  disCOFactory = "0xe7f1725E7734CE288F8367e1Bb143E90bb3F0512",
  jalvenexNode = "0xCafac3dD18aC6c6e92c921884f9E4176737C052c",
  didRegistry = "0xDc64a140Aa3E981100a9becA4E685f962f0cF6C9",
  schemaRegistry = "0x5FC8d32690cc91D4c39d9d3abcBD16989F875707",
  attesterRegistry = "0x0165878A594ca255338adfa4d48449f69242Eb8F",
  credentialStatusRegistry = "0xd799W2K5b7k5n772N55744fa38C44572U0R6J384",
  nameRegistry = "0x2279B7A0a67DB372996a5FaB50D91eAA73d2eBe6",
)

/**
 * Instant.toString gives ISO-8601 in UTC with a trailing Z.
 */
fun nowIso(): String = Instant.now().toString()

/**
 * Uses the same key names as the addresses block in settingsJson; a null optional address is left
 * out because put drops null values.
 */
fun addressesPayload(addresses: ContractAddresses): JSONObject = JSONObject()
  .put("ProtocolTreasury", addresses.protocolTreasury)
  .put("DisCOFactory", addresses.disCOFactory)
  .put("JalvenexNode", addresses.jalvenexNode)
  .put("DIDRegistry", addresses.didRegistry)
  .put("SchemaRegistry", addresses.schemaRegistry)
  .put("AttesterRegistry", addresses.attesterRegistry)
  .put("CredentialStatusRegistry", addresses.credentialStatusRegistry)
  .put("NameRegistry", addresses.nameRegistry)
  .put("ComplianceZkVerifier", addresses.complianceZkVerifier)
  .put("EcosystemLabNode", addresses.ecosystemLabNode)

/**
 * Only the listed names are matched, so any other value, including "paseo", falls through to the
 * default endpoint; "localhost" and "hardhat" share one local endpoint.
 */
fun rpcForNetwork(network: String): String = when (network) {
  "baseSepolia" -> "https://sepolia.base.org"
  "arbitrumSepolia" -> "https://sepolia-rollup.arbitrum.io/rpc"
  "base" -> "https://mainnet.base.org"
  "arbitrum" -> "https://arb1.arbitrum.io/rpc"
  "localhost", "hardhat" -> "http://127.0.0.1:8545"
  else -> "https://eth-rpc-testnet.polkadot.io/"
}

/**
 * Stores the hasMnemonic flag only, as a boolean.
 */
fun identityJson(id: PublicIdentity) = JSONObject()
  .put("address", id.address)
  .put("did", id.did)
  .put("sr25519Address", id.sr25519Address)
  .put("ed25519Address", id.ed25519Address)
  .put("sr25519PublicKey", id.sr25519PublicKey)
  .put("ed25519PublicKey", id.ed25519PublicKey)
  .put("evmMappedAccountId32", id.evmMappedAccountId32)
  .put("hasMnemonic", id.hasMnemonic)

/**
 * Address and did are required. Each key is absent or empty and reads back as null; a missing
 * hasMnemonic reads as false.
 */
fun identityOf(json: JSONObject) = PublicIdentity(
  address = json.getString("address"),
  did = json.getString("did"),
  sr25519Address = json.optString("sr25519Address").ifEmpty { null },
  ed25519Address = json.optString("ed25519Address").ifEmpty { null },
  sr25519PublicKey = json.optString("sr25519PublicKey").ifEmpty { null },
  ed25519PublicKey = json.optString("ed25519PublicKey").ifEmpty { null },
  evmMappedAccountId32 = json.optString("evmMappedAccountId32").takeIf { it.isNotEmpty() },
  hasMnemonic = json.optBoolean("hasMnemonic"),
)

private fun vaultJson(vault: EncryptedVault) = JSONObject()
  .put("v", vault.v)
  .put("kdf", vault.kdf)
  .put("cipher", vault.cipher)
  .put("iterations", vault.iterations)
  .put("salt", vault.salt)
  .put("iv", vault.iv)
  .put("data", vault.data)

/**
 * Absent v, kdf and cipher fall back to 2 and the named defaults, so older entries without them
 * still load. Iterations, salt, iv and data are required.
 */
private fun vaultOf(json: JSONObject) = EncryptedVault(
  v = json.optInt("v", VAULT_VERSION),
  kdf = json.optString("kdf", "PBKDF2-SHA256"),
  cipher = json.optString("cipher", "AES-GCM"),
  iterations = json.getInt("iterations"),
  salt = json.getString("salt"),
  iv = json.getString("iv"),
  data = json.getString("data"),
)

fun credentialJson(credential: StoredCredential) = JSONObject()
  .put("id", credential.id)
  .put("jwt", credential.jwt)
  .put("credHash", credential.credHash)
  .put("schemaKey", credential.schemaKey)
  .put("issuerDid", credential.issuerDid)
  .put("subjectDid", credential.subjectDid)
  .put("label", credential.label)
  .put("savedAt", credential.savedAt)
  .put("anchorTx", credential.anchorTx)
  .put("claimsCommitment", credential.claimsCommitment)
  .put("commitmentSalt", credential.commitmentSalt)
  .put("validUntil", credential.validUntil)

/**
 * The eight core fields are required. For validUntil, both an absent key and an explicit JSON null
 * give null, and only then is getLong skipped.
 */
fun credentialOf(json: JSONObject) = StoredCredential(
  id = json.getString("id"),
  jwt = json.getString("jwt"),
  credHash = json.getString("credHash"),
  schemaKey = json.getString("schemaKey"),
  issuerDid = json.getString("issuerDid"),
  subjectDid = json.getString("subjectDid"),
  label = json.getString("label"),
  savedAt = json.getString("savedAt"),
  anchorTx = json.optString("anchorTx").ifEmpty { null },
  claimsCommitment = json.optString("claimsCommitment").ifEmpty { null },
  commitmentSalt = json.optString("commitmentSalt").ifEmpty { null },
  validUntil = if (json.has("validUntil") && !json.isNull("validUntil")) json.getLong("validUntil") else null,
)

private fun settingsJson(settings: AuraSettings) = JSONObject()
  .put("network", settings.network)
  .put("rpcUrl", settings.rpcUrl)
  .put("substrateWsUrl", settings.substrateWsUrl)
  .put("uiMode", settings.uiMode)
  .put("autoLockMinutes", settings.autoLockMinutes)
  .put("backupConfirmed", settings.backupConfirmed)
  .put("locale", settings.locale)
  .put("secretKind", settings.secretKind)
  .put("pinLength", settings.pinLength)
  .put("addresses", JSONObject()
    .put("ProtocolTreasury", settings.addresses.protocolTreasury)
    .put("DisCOFactory", settings.addresses.disCOFactory)
    .put("JalvenexNode", settings.addresses.jalvenexNode)
    .put("DIDRegistry", settings.addresses.didRegistry)
    .put("SchemaRegistry", settings.addresses.schemaRegistry)
    .put("AttesterRegistry", settings.addresses.attesterRegistry)
    .put("CredentialStatusRegistry", settings.addresses.credentialStatusRegistry)
    .put("NameRegistry", settings.addresses.nameRegistry)
    .put("ComplianceZkVerifier", settings.addresses.complianceZkVerifier)
    .put("EcosystemLabNode", settings.addresses.ecosystemLabNode))

/**
 * With no addresses object, the whole built-in set is used. With one present, the first three fall
 * back field by field, the next five must exist or getString throws, and the last two become null
 * when absent or empty.
 */
private fun settingsOf(json: JSONObject): AuraSettings {
  val addr = json.optJSONObject("addresses")
  // For example, an object holding only the five registry keys gets the three built-in values and
  // null for the last two.
  val addresses = if (addr == null) paseoAddresses() else ContractAddresses(
    protocolTreasury = addr.optString("ProtocolTreasury", paseoAddresses().protocolTreasury),
    disCOFactory = addr.optString("DisCOFactory", paseoAddresses().disCOFactory),
    jalvenexNode = addr.optString("JalvenexNode", paseoAddresses().jalvenexNode),
    didRegistry = addr.getString("DIDRegistry"),
    schemaRegistry = addr.getString("SchemaRegistry"),
    attesterRegistry = addr.getString("AttesterRegistry"),
    credentialStatusRegistry = addr.getString("CredentialStatusRegistry"),
    nameRegistry = addr.getString("NameRegistry"),
    complianceZkVerifier = addr.optString("ComplianceZkVerifier").ifEmpty { null },
    ecosystemLabNode = addr.optString("EcosystemLabNode").takeIf { it.isNotEmpty() },
  )
  // Absent keys take the defaults shown: for example, a missing autoLockMinutes gives 15 and a
  // missing pinLength gives 0. An empty secretKind also becomes "password", while other empty
  // strings are kept as they are.
  return AuraSettings(
    network = json.optString("network", "paseo"),
    rpcUrl = json.optString("rpcUrl", AuraSettings().rpcUrl),
    substrateWsUrl = json.optString("substrateWsUrl", ""),
    addresses = addresses,
    uiMode = json.optString("uiMode", "holder"),
    autoLockMinutes = json.optInt("autoLockMinutes", 15),
    backupConfirmed = json.optBoolean("backupConfirmed"),
    locale = json.optString("locale", "system"),
    secretKind = json.optString("secretKind", "password").ifEmpty { "password" },
    pinLength = json.optInt("pinLength", 0),
  )
}
