package app.jalvenex.aura.vault

/**
 * Estado persistido del monedero: identidad pública, bóveda cifrada, credenciales,
 * ajustes, sitios de confianza y nodos conocidos.
 */
data class WalletFile(
  val identity: PublicIdentity? = null,
  val vault: EncryptedVault? = null,
  val credentials: List<StoredCredential> = emptyList(),
  val settings: AuraSettings = AuraSettings(),
  val trustedSites: List<TrustedSite> = emptyList(),
  val knownNodes: List<Pair<String, String>> = emptyList(),
)
