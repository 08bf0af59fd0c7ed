package app.jalvenex.aura.vault

import org.json.JSONArray

/**
 * The vault contents carried by a backup.
 * [officialKey], [pieces], [contacts] and [papers] are optional and default to null.
 */
data class BackupContents(
    val mnemonic: String,
    val privateKey: String,
    val network: String,
    val identity: PublicIdentity,
    val credentials: List<StoredCredential>,
    val receipts: JSONArray,
    val officialKey: OfficialKey? = null,
    val pieces: JSONArray? = null,
    val contacts: JSONArray? = null,
    val papers: JSONArray? = null,
)
