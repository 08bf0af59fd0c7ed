/*
 * The Ajustes section: the network, locking, changing the password or PIN (reencryptVault), and
 * the backup: backupPlain sealed with a password into a file the user picks, and openBackup from
 * a picked file restoring the identity, vault, credentials and the optional parts into their
 * stores. PBKDF2 is slow, so sealing and opening run on worker threads.
 */
package app.jalvenex.aura

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.jalvenex.aura.vault.BackupContents
import app.jalvenex.aura.vault.VaultSecrets
import app.jalvenex.aura.vault.WrongPasswordException
import app.jalvenex.aura.vault.backupPlain
import app.jalvenex.aura.vault.encryptSecrets
import app.jalvenex.aura.vault.hardhatAddresses
import app.jalvenex.aura.vault.openBackup
import app.jalvenex.aura.vault.paseoAddresses
import app.jalvenex.aura.vault.passwordIssues
import app.jalvenex.aura.vault.reencryptVault
import app.jalvenex.aura.vault.rpcForNetwork
import app.jalvenex.aura.vault.sealBackup
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray

/** Points the wallet at [network]: its RPC and its contract addresses. */
fun switchNetwork(activity: MainActivity, network: String) {
    // "localhost" and "hardhat" both get the hardhat addresses. Every other name gets the paseo
    // ones.
    val local = network == "localhost" || network == "hardhat"
    val settings = activity.wallet.settings.copy(network = network, rpcUrl = rpcForNetwork(network),
        addresses = if (local) hardhatAddresses() else paseoAddresses())
    // Only the settings change; the rest of the wallet is kept as it is.
    activity.save(activity.wallet.copy(settings = settings))
}

/** The agenda's contacts and the papers: kept by their screens, carried by the backup. */
internal val MainActivity.contactsFile get() = File(filesDir, "agenda.json")
internal val MainActivity.papersFile get() = File(filesDir, "papeles.jsonl")

/** The open wallet as a backup sealed with [password]. */
fun sealedBackup(activity: MainActivity, password: String): String {
    // Fails when the vault is locked (no secrets) or when there is no identity. slow turns either
    // error into a note.
    val secrets = activity.secrets ?: error("Aura bloqueada")
    val wallet = activity.store.load()
    // A missing agenda file goes into the backup as an empty array. A file that is not a JSON
    // array throws, and nothing is sealed.
    val contacts = activity.contactsFile.takeIf { it.exists() }?.let { JSONArray(it.readText()) } ?: JSONArray()
    // A null mnemonic is sealed as an empty string. Receipts and pieces are taken from their
    // stores at the moment of sealing.
    return sealBackup(backupPlain(secrets.mnemonic.orEmpty(), secrets.privateKey, wallet.settings.network,
        wallet.identity ?: error("No hay identidad"), wallet.credentials,
        JSONArray(receiptStore(activity).load().map(::receiptJson)), secrets.officialKey,
        JSONArray(pieceStore(activity).load().map(::pieceJson)), contacts, papersIndex(activity.papersFile)), password)
}

/** Opens a backup file and restores it; the vault is sealed again with the backup's password. */
fun restoreBackup(activity: MainActivity, fileText: String, password: String): BackupContents {
    // Every write below happens only if openBackup returns. A wrong password or a damaged file
    // therefore leaves every store as it was.
    val b = openBackup(fileText, password)
    val secrets = VaultSecrets(b.privateKey, b.mnemonic, b.officialKey)
    // The vault is sealed with the backup's password, which becomes the unlock secret from now on.
    val vault = encryptSecrets(secrets, password)
    // Pieces, contacts and papers are optional: when absent from the backup, the existing local
    // data stays. Receipts are always replaced.
    b.pieces?.let { arr -> pieceStore(activity).save((0 until arr.length()).map { pieceOf(arr.getJSONObject(it)) }) }
    b.contacts?.let { activity.contactsFile.writeText(it.toString()) }
    b.papers?.let { writePapers(activity.papersFile, it) }
    receiptStore(activity).replace((0 until b.receipts.length()).map { receiptOf(b.receipts.getJSONObject(it)) })
    // restoreBackup runs on a worker thread, so the identity, credentials and network are saved on
    // the UI thread.
    activity.runOnUiThread {
        // The last argument is 0, the same value the change step passes for a password rather than
        // a PIN.
        activity.saveIdentity(b.identity, vault, secrets, password, 0)
        activity.save(activity.wallet.copy(credentials = b.credentials))
        // Switches only when the backup's network differs, which also resets the RPC and the
        // contract addresses.
        if (b.network != activity.wallet.settings.network) switchNetwork(activity, b.network)
    }
    return b
}

@Composable
fun AjustesSection(activity: MainActivity) {
    val settings = activity.wallet.settings
    val pin = settings.secretKind == "pin"
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val backupPassword = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // Shows a wait note and runs work on a new thread, then posts the text it returns. A
    // WrongPasswordException becomes the PIN or password message; any other throwable goes through
    // humanError.
    fun slow(work: () -> String) {
        note.value = "Un momento…"
        thread {
            val text = try { work() } catch (_: WrongPasswordException) {
                if (pin) "PIN incorrecto" else "Contraseña incorrecta"
            } catch (t: Throwable) { humanError(t) }
            activity.runOnUiThread { note.value = text }
        }
    }
    // The uri is null when the user cancels the picker, and then nothing is sealed.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val password = backupPassword.value
        if (uri != null) slow {
            val sealed = sealedBackup(activity, password)
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(sealed.toByteArray()) }
            // backupConfirmed is set only after the sealed text has been written.
            activity.runOnUiThread { activity.save(activity.wallet.copy(settings = activity.wallet.settings.copy(backupConfirmed = true))) }
            "Respaldo guardado."
        }
    }
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val password = backupPassword.value
        if (uri != null) slow {
            val text = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
            // The file is read fully as UTF-8 before any restoring begins.
            val b = restoreBackup(activity, text, password)
            "Respaldo abierto: ${shortDid(b.identity.did)}. Ahora Aura se abre con la contraseña del respaldo."
        }
    }

    Text("Ajustes", style = MaterialTheme.typography.headlineSmall)
    Text("Red: ${networkLabel(settings.network)}")
    // Offers every network except the current one. On "localhost" both buttons appear.
    listOf("paseo", "hardhat").filter { it != settings.network }.forEach { network ->
        TextButton(onClick = { switchNetwork(activity, network) }) { Text("Usar ${networkLabel(network)}") }
    }
    TextButton(onClick = { activity.lock() }) { Text("Bloquear ahora") }

    Text(if (pin) "Cambiar el PIN" else "Cambiar la contraseña", style = MaterialTheme.typography.titleMedium)
    SecretField(current.value, { current.value = it }, if (pin) "PIN actual" else "Contraseña actual", pin)
    SecretField(next.value, { next.value = it }, if (pin) "PIN nuevo" else "Contraseña nueva", pin)
    Button(onClick = {
        val issues = passwordIssues(next.value, pin)
        if (issues.isNotEmpty()) { note.value = secretIssueText(issues, pin); return@Button }
        val (old, chosen) = current.value to next.value
        slow {
            val wallet = activity.store.load()
            // If the old secret does not open the vault, this throws and nothing is saved.
            val vault = reencryptVault(wallet.vault ?: error("No hay bóveda"), old, chosen, pin)
            val secrets = activity.secrets ?: error("Aura bloqueada")
            // For a PIN the chosen length is stored; for a password the value is 0.
            activity.runOnUiThread { activity.saveIdentity(wallet.identity!!, vault, secrets, chosen, if (pin) chosen.length else 0) }
            if (pin) "PIN cambiado." else "Contraseña cambiada."
        }
    }) { Text("Cambiar") }

    Text("Respaldo", style = MaterialTheme.typography.titleMedium)
    Text("El respaldo lleva tu identidad, tus palabras y credenciales, cifrados con una contraseña.")
    SecretField(backupPassword.value, { backupPassword.value = it }, "Contraseña del respaldo", false)
    Button(onClick = {
        val issues = passwordIssues(backupPassword.value)
        if (issues.isNotEmpty()) note.value = secretIssueText(issues, false) else save.launch("aura-respaldo.json")
    }) { Text("Guardar respaldo") }
    // Accepts any type, so backups saved under another MIME type can still be picked.
    TextButton(onClick = { open.launch(arrayOf("application/json", "text/plain", "*/*")) }) { Text("Abrir un respaldo") }
    if (note.value.isNotEmpty()) Text(note.value)
}
