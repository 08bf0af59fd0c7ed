/*
 * Encrypted payload plus its cipher parameters; defaults match openBackup's fallbacks for missing
 * fields.
 */
package app.jalvenex.aura.vault

data class EncryptedVault(
    val v: Int = 2,
    val kdf: String = "PBKDF2-SHA256",
    val cipher: String = "AES-GCM",
    val iterations: Int = 600_000,
    val salt: String,
    val iv: String,
    val data: String,
)
