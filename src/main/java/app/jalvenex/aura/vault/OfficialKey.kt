package app.jalvenex.aura.vault

/** An official key with its certificate and certificate details. */
data class OfficialKey(
    val kind: String,
    val certificatePem: String,
    val pkcs8: String,
    val subject: String,
    val issuer: String,
    val serial: String,
    val fingerprint: String,
    val notBefore: String,
    val notAfter: String,
)
