/*
 * Checks password or PIN strength, then seals wallet secrets by turning them into JSON and
 * encrypting that with AES-256-GCM, under a key derived from the NFKC-normalized password with
 * PBKDF2-HMAC-SHA256. Encryption draws a fresh salt and IV and stores them, the iteration count
 * and the ciphertext as Base64 in an EncryptedVault. Decryption reads those stored values back,
 * and any failure comes out as WrongPasswordException. Re-encryption runs decrypt and then
 * encrypt, so the plain secrets exist only in memory between the two steps.
 */
package app.jalvenex.aura.vault

import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/*
 * Bóveda: valida la fortaleza de la contraseña y sella los secretos
 * (clave privada + mnemónica opcional + FIEL opcional) con AES-256-GCM.
 */

/** Versión del formato de bóveda almacenada. */
const val VAULT_VERSION = 2

/** Longitud mínima de contraseña. */
const val MIN_PASSWORD_LENGTH = 8

/**
 * Written into each new vault; decryption uses the count stored in the vault rather than this
 * constant.
 */
const val PBKDF2_ITERATIONS = 600_000
private const val SALT_BYTES = 16
private const val IV_BYTES = 12
private const val KEY_BITS = 256
/**
 * doFinal appends a 16-byte tag to the ciphertext.
 */
private const val GCM_TAG_BITS = 128

/**
 * Devuelve los problemas de la contraseña o del PIN.
 * Contraseña:
 * - Mínimo 8 caracteres
 * - No puede ser solo dígitos
 * - No puede ser un solo carácter repetido (ej. "iiiiiiii")
 * PIN:
 * - Entre 4 y 8 dígitos
 * - No puede ser un solo dígito repetido
 */
fun passwordIssues(password: String, pin: Boolean = false): List<PasswordIssue> {
  val issues = mutableListOf<PasswordIssue>()
  if (pin) {
    // Lengths over 8 also get TooShort, e.g. "123456789".
    if (password.length !in 4..8) issues.add(PasswordIssue.TooShort)
    if (!password.all { it.isDigit() }) issues.add(PasswordIssue.NotAPin)
    // The length guard keeps a one-digit input such as "7" from being flagged RepeatedChar; it
    // gets only TooShort.
    if (password.length >= 2 && password.all { it == password.first() }) {
      issues.add(PasswordIssue.RepeatedChar)
    }
  } else {
    if (password.length < MIN_PASSWORD_LENGTH) issues.add(PasswordIssue.TooShort)
    // all() is true on an empty string, so "" gets both TooShort and OnlyDigits.
    if (password.all { it.isDigit() }) issues.add(PasswordIssue.OnlyDigits)
    // "iiiiiiii" passes the length check but is caught here.
    if (password.isNotEmpty() && password.all { it == password.first() }) {
      issues.add(PasswordIssue.RepeatedChar)
    }
  }
  return issues
}

/** Cifra bytes arbitrarios con contraseña (AES-256-GCM + PBKDF2-SHA256). */
fun encryptBlob(
  plain: ByteArray,
  password: String,
  pin: Boolean = false,
  random: SecureRandom = SecureRandom(),
): EncryptedVault {
  val issues = passwordIssues(password, pin)
  // Validation happens only on encryption. A failure throws IllegalArgumentException whose message
  // is the issue names joined by ". ".
  require(issues.isEmpty()) { issues.joinToString(". ") { it.name } }

  // Every call draws a new salt and IV, so encrypting twice with the same password gives different
  // output.
  val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
  val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
  val data = aesGcm(password, salt, PBKDF2_ITERATIONS, iv, plain, encrypt = true)
  return EncryptedVault(
    salt = b64(salt),
    iterations = PBKDF2_ITERATIONS,
    iv = b64(iv),
    data = b64(data),
  )
}

/**
 * Descifra la bóveda con la contraseña.
 * @throws WrongPasswordException si el descifrado falla (p. ej. contraseña incorrecta).
 */
fun decryptBlob(vault: EncryptedVault, password: String): ByteArray {
  // Malformed Base64 or stored parameters are also turned into WrongPasswordException, so a
  // damaged vault and a wrong password look the same.
  return try {
    aesGcm(
      password = password,
      salt = b64d(vault.salt),
      iterations = vault.iterations,
      iv = b64d(vault.iv),
      input = b64d(vault.data),
      encrypt = false,
    )
  } catch (e: Exception) {
    // AEADBadTag o padding lanza al verificar el tag: contraseña incorrecta.
    throw WrongPasswordException()
  }
}

/** Cifra los secretos completos del monedero. */
fun encryptSecrets(
  secrets: VaultSecrets,
  password: String,
  pin: Boolean = false,
  random: SecureRandom = SecureRandom(),
): EncryptedVault {
  val plain = secretsJson(secrets).toByteArray(Charsets.UTF_8)
  return encryptBlob(plain, password, pin, random)
}

/**
 * Descifra los secretos completos del monedero.
 */
fun decryptSecrets(vault: EncryptedVault, password: String): VaultSecrets {
  val decrypted = decryptBlob(vault, password)
  val obj = JSONObject(String(decrypted, Charsets.UTF_8))
  val privateKey = obj.optString("privateKey", "")
  // This check runs only after the tag has verified. A missing key therefore raises
  // IllegalStateException, not WrongPasswordException.
  if (privateKey.isEmpty()) throw IllegalStateException("Vault corrupto: falta privateKey")
  // Both an absent mnemonic and an empty string become null.
  val mnemonic = obj.optString("mnemonic", "").ifEmpty { null }
  return VaultSecrets(
    privateKey = privateKey,
    mnemonic = mnemonic,
    officialKey = officialKeyOf(obj.optJSONObject("officialKey")),
  )
}

/**
 * The new password is checked with the PIN rules when pin is set, and the password rules
 * otherwise. A wrong current password throws before any new vault is built.
 */
fun reencryptVault(vault: EncryptedVault, currentPassword: String, nextPassword: String, pin: Boolean = false): EncryptedVault {
  return encryptSecrets(decryptSecrets(vault, currentPassword), nextPassword, pin)
}

private fun secretsJson(secrets: VaultSecrets): String {
  val obj = JSONObject()
    .put("privateKey", secrets.privateKey)

  // Null fields are left out rather than written as JSON null; on reading, optString defaults turn
  // them back into null.
  secrets.mnemonic?.let { obj.put("mnemonic", it) }
  secrets.officialKey?.let { obj.put("officialKey", officialKeyJson(it)) }
  return obj.toString()
}

private fun officialKeyJson(officialKey: OfficialKey): JSONObject {
  return JSONObject()
    .put("kind", officialKey.kind)
    .put("certificatePem", officialKey.certificatePem)
    .put("pkcs8", officialKey.pkcs8)
    .put("subject", officialKey.subject)
    .put("issuer", officialKey.issuer)
    .put("serial", officialKey.serial)
    .put("fingerprint", officialKey.fingerprint)
    .put("notBefore", officialKey.notBefore)
    .put("notAfter", officialKey.notAfter)
}

private fun officialKeyOf(obj: JSONObject?): OfficialKey? {
  if (obj == null) return null
  val pkcs8 = obj.optString("pkcs8")
  val certificatePem = obj.optString("certificatePem")
  // An official key that lacks pkcs8 or its certificate becomes null instead of an error. A blank
  // kind is read as "FIEL".
  if (pkcs8.isBlank() || certificatePem.isBlank()) return null
  return OfficialKey(
    kind = obj.optString("kind", "FIEL").ifBlank { "FIEL" },
    certificatePem = certificatePem,
    pkcs8 = pkcs8,
    subject = obj.optString("subject"),
    issuer = obj.optString("issuer"),
    serial = obj.optString("serial"),
    fingerprint = obj.optString("fingerprint"),
    notBefore = obj.optString("notBefore"),
    notAfter = obj.optString("notAfter"),
  )
}

private fun aesGcm(
  password: String,
  salt: ByteArray,
  iterations: Int,
  iv: ByteArray,
  input: ByteArray,
  encrypt: Boolean,
): ByteArray {
  // Compatibility-equivalent input, such as fullwidth digits, derives the same key as ASCII.
  // passwordIssues checks the text before normalization.
  val pass = normalizeNfkc(password).toCharArray() // NFKC canónico.
  val spec = PBEKeySpec(pass, salt, iterations, KEY_BITS)
  val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
  // 256 bits gives 32 bytes, which selects AES-256.
  val keyBytes = factory.generateSecret(spec).encoded // 32 bytes objetivo.
  val key = SecretKeySpec(keyBytes, "AES")

  val cipher = Cipher.getInstance("AES/GCM/NoPadding")
  cipher.init(
    if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE,
    key,
    GCMParameterSpec(GCM_TAG_BITS, iv),
  )
  // When decrypting, a tag mismatch throws AEADBadTagException, which decryptBlob catches.
  return cipher.doFinal(input) // en flujo de descifrado verifica el auth tag
}

private fun normalizeNfkc(s: String): String =
  Normalizer.normalize(s, Normalizer.Form.NFKC)

private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
private fun b64d(s: String): ByteArray = Base64.getDecoder().decode(s)
