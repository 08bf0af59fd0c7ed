package app.jalvenex.aura.vault

/**
 * Secretos completos que la bóveda sella localmente. La mnemónica y la clave
 * oficial son opcionales.
 */
data class VaultSecrets(
  val privateKey: String,
  val mnemonic: String? = null,
  val officialKey: OfficialKey? = null,
)
