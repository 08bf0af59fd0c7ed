/*
 * Encrypted payload plus its cipher parameters; defaults match openBackup's fallbacks for missing
 * fields.
 */
package app.jalvenex.aura.vault

data class EncryptedVault(
    val v: Int = VAULT_VERSION,
    val kdf: String = "PBKDF2-SHA256",
    val cipher: String = "AES-GCM",
    val iterations: Int = PBKDF2_ITERATIONS,
    val salt: String,
    val iv: String,
    val data: String,
)
