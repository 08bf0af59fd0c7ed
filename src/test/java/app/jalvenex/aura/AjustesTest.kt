/*
 * Drives the settings-and-backup section of MainActivity under Robolectric, then checks the stored
 * wallet and the vault functions directly. openAjustes imports one fixed private key, saves it
 * through saveIdentity with its secrets encrypted under a password or a PIN, and opens the
 * section; the two UI tests call it first. The tests check three things: switching network
 * rewrites the RPC URL and contract addresses to match the local chain's sync data; changing the
 * PIN re-encrypts the vault so that only the new PIN opens it; and a sealed backup restores
 * identity, credentials, contacts and papers only with its password.
 */
package app.jalvenex.aura

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.jalvenex.aura.identity.createIdentity
import app.jalvenex.aura.identity.importPrivateKey
import app.jalvenex.aura.vault.StoredCredential
import app.jalvenex.aura.vault.WrongPasswordException
import app.jalvenex.aura.vault.addressesPayload
import app.jalvenex.aura.vault.decryptSecrets
import app.jalvenex.aura.vault.encryptSecrets
import app.jalvenex.aura.vault.reencryptVault
import app.jalvenex.aura.vault.rpcForNetwork
import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings and backup, through the Ajustes section and the functions it calls. */
@RunWith(RobolectricTestRunner::class)
class AjustesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Both UI tests import this same key, so a decrypted vault's privateKey can be compared with
     * it directly.
     */
    private val key = "0x4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"

    private fun openAjustes(secret: String, pin: Boolean) {
        val id = importPrivateKey(key, "hardhat")
        rule.runOnUiThread {
            // The last argument is the PIN length when pin is true and 0 otherwise, so "2468"
            // stores 4; the same flag goes to encryptSecrets.
            rule.activity.saveIdentity(id.public, encryptSecrets(id.secrets, secret, pin), id.secrets, secret, if (pin) secret.length else 0)
        }
        // The wait lets the screen show the saved identity before the section link is scrolled to
        // and clicked.
        rule.waitFor("Ajustes y respaldo")
        rule.onNodeWithText("Ajustes y respaldo").performScrollTo().performClick()
    }

    @Test
    fun switchingToHardhatPointsRpcAndAddressesAtTheLocalChain() {
        openAjustes(Wallets.PASSWORD, false)
        rule.onNodeWithText("Usar Hardhat").performClick()
        rule.waitFor("Red: Hardhat")
        val settings = rule.activity.store.load().settings
        assertEquals("hardhat", settings.network)
        // The stored network is "hardhat", yet the RPC URL must equal what rpcForNetwork gives for
        // "localhost", and its host must match the one in LocalChain.sync.
        assertEquals(rpcForNetwork("localhost"), settings.rpcUrl)
        assertEquals(URI(LocalChain.sync.getString("rpcUrl")).host, URI(settings.rpcUrl).host)
        val deployed = LocalChain.sync.getJSONObject("addresses")
        val ours = addressesPayload(settings.addresses)
        // Addresses are compared in lowercase, so checksum casing in either payload can't fail the
        // match; the contract name serves as the assertion message.
        for (name in listOf("DIDRegistry", "NameRegistry", "SchemaRegistry", "AttesterRegistry", "DisCOFactory")) {
            assertEquals(name, deployed.getString(name).lowercase(), ours.getString(name).lowercase())
        }
    }

    @Test
    fun aPinVaultTakesANewPinAndTheOldOneStopsOpeningIt() {
        openAjustes("2468", true)
        rule.onNodeWithText("PIN actual").performTextInput("2468")
        rule.onNodeWithText("PIN nuevo").performTextInput("975310")
        rule.onNodeWithText("Cambiar").performScrollTo().performClick()
        rule.waitFor("PIN cambiado.")
        rule.runOnUiThread { rule.activity.keepOfficialKey(null) }
        val wallet = rule.activity.store.load()
        // The new PIN "975310" has six digits, so pinLength goes from 4 to 6.
        assertEquals(6, wallet.settings.pinLength)
        assertEquals(key, decryptSecrets(wallet.vault!!, "975310").privateKey)
        assertThrows(WrongPasswordException::class.java) { decryptSecrets(wallet.vault!!, "2468") }
        // The old PIN is refused with WrongPasswordException even though the new PIN is well
        // formed; with the right PIN, a 4-digit value under the PIN flag and a 5-character value
        // without it both fail with IllegalArgumentException.
        assertThrows(WrongPasswordException::class.java) { reencryptVault(wallet.vault!!, "2468", "864200", true) }
        assertThrows(IllegalArgumentException::class.java) { reencryptVault(wallet.vault!!, "975310", "1111", true) }
        assertThrows(IllegalArgumentException::class.java) { reencryptVault(wallet.vault!!, "975310", "86420") }
    }

    @Test
    fun aSealedBackupRestoresIdentityCredentialsAndPartsAndAWrongPasswordIsRefused() {
        // createIdentity gives an identity with a mnemonic, so the restored vault can be checked
        // for the mnemonic as well as the private key.
        val id = createIdentity("hardhat")
        val source = Wallets.open(id)
        val credential = StoredCredential("c1", "a.b.c", "0x01", "jalvenex:Member:v1", "did:jalvenex:0x1", id.public.did, "Membresía", "2026-01-01T00:00:00Z")
        source.save(source.wallet.copy(credentials = listOf(credential)))
        val contacts = File(source.filesDir, "agenda.json")
        saveContacts(contacts, listOf(Contacto("Ana", "0x00000000000000000000000000000000000000a1", "", "", emptyList())))
        val papers = File(source.filesDir, "papeles.jsonl")
        writePapers(papers, JSONArray().put(JSONObject().put("kind", "documento").put("sha256", "ab".repeat(32)).put("name", "contrato.txt")))
        // The backup is sealed only after the credential, contacts and papers are saved, so it
        // carries all three.
        val sealed = sealedBackup(source, "respaldo seguro 7")

        // Both files are deleted before the restore, so the contacts and papers read at the end
        // can only come from the backup.
        contacts.delete()
        papers.delete()
        val target = Wallets.fresh()
        // A wrong password throws WrongPasswordException and leaves the target without the
        // source's identity.
        assertThrows(WrongPasswordException::class.java) { restoreBackup(target, sealed, "otra clave 8") }
        assertEquals(false, target.wallet.identity == id.public)

        restoreBackup(target, sealed, "respaldo seguro 7")
        assertEquals(id.public, target.wallet.identity)
        assertEquals(listOf(credential), target.store.load().credentials)
        // target.secrets holds the unlocked secrets after the restore. The mnemonic is read by
        // decrypting the stored vault with the backup password, which shows the vault is now
        // encrypted under that password.
        assertEquals(id.secrets.privateKey, target.secrets?.privateKey)
        assertEquals(id.secrets.mnemonic, decryptSecrets(target.store.load().vault!!, "respaldo seguro 7").mnemonic)
        assertEquals("Ana", loadContacts(contacts).single().name)
        assertEquals("contrato.txt", papersIndex(papers).getJSONObject(0).getString("name"))
    }
}
