package app.jalvenex.aura.identity

/** Una llave secp256k1 derivada: ruta BIP-44 + llave privada + address EIP-55. */
data class SecpKey(val path: String, val privateKey: String, val address: String)
