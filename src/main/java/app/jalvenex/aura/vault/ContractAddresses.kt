package app.jalvenex.aura.vault

/** Direcciones de los contratos desplegados; `complianceZkVerifier` y `ecosystemLabNode`
 *  son opcionales. */
data class ContractAddresses(
    val protocolTreasury: String,
    val disCOFactory: String,
    val jalvenexNode: String,
    val didRegistry: String,
    val schemaRegistry: String,
    val attesterRegistry: String,
    val credentialStatusRegistry: String,
    val nameRegistry: String,
    /** Dirección o `null` si no está definida. */
    val complianceZkVerifier: String? = null,
    /** Dirección o `null` si no está definida. */
    val ecosystemLabNode: String? = null,
)
