/*
 * Holds the app's settings as one immutable value, whose defaults describe a fresh setup on the
 * paseo network.
 */
package app.jalvenex.aura.vault

/**
 * By default secretKind is "password" and pinLength is 0. Every field is a val, so changes are
 * made through copy().
 */
data class AuraSettings(
    val network: String = "paseo",
    val rpcUrl: String = "https://eth-rpc-testnet.polkadot.io/",
    val substrateWsUrl: String = "wss://rpc.paseo.dev",
    val addresses: ContractAddresses = paseoAddresses(),
    val uiMode: String = "holder",
    val autoLockMinutes: Int = 15,
    val backupConfirmed: Boolean = false,
    val locale: String = "system",
    val secretKind: String = "password",
    val pinLength: Int = 0,
)
