/*
 * Calls MainActivity.runAction directly on a freshly created wallet. It checks the dispatcher's
 * results both in the returned JSON and in what the store reloads from disk. JUnit builds a new
 * instance for each test, so each test gets its own activity.
 */
package app.jalvenex.aura

import app.jalvenex.aura.identity.personalSign
import app.jalvenex.aura.vault.StoredCredential
import app.jalvenex.aura.vault.paseoAddresses
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of ActionRunner's dispatcher that need no chain, through MainActivity.runAction. */
@RunWith(RobolectricTestRunner::class)
class DispatcherTest {
    private val activity = Wallets.fresh()

    @Test
    fun unknownActionThrows() {
        // An action name with no handler throws IllegalArgumentException, and the message names
        // the action.
        val e = assertThrows(IllegalArgumentException::class.java) { activity.runAction("nada.de.nada") }
        assertEquals("Acción desconocida: nada.de.nada", e.message)
    }

    @Test
    fun settingsSyncReplacesRequiredKeepsOptionalAndIsSaved() {
        val did = "0x00000000000000000000000000000000000000d1"
        val names = "0x00000000000000000000000000000000000000e2"
        // Both registries given are replaced, while the schema registry, which is not given, keeps
        // its paseo default.
        activity.runAction("settings.sync", JSONObject().put("network", "hardhat")
            .put("addresses", JSONObject().put("DIDRegistry", did).put("NameRegistry", names)))
        val saved = activity.store.load().settings
        assertEquals("hardhat", saved.network)
        assertEquals(did, saved.addresses.didRegistry)
        assertEquals(names, saved.addresses.nameRegistry)
        assertEquals(paseoAddresses().schemaRegistry, saved.addresses.schemaRegistry)
        // A payload whose addresses lack NameRegistry is refused, so both registry addresses are
        // required.
        assertThrows(IllegalArgumentException::class.java) {
            activity.runAction("settings.sync", JSONObject().put("addresses", JSONObject().put("DIDRegistry", did)))
        }
    }

    @Test
    fun vcRemoveIgnoresCaseAndReachesTheWalletFile() {
        val cred = StoredCredential("1", "a.b.c", "0xABCDEF", "jalvenex:Member:v1", "did:x", "did:y", "Socio", "2026-01-01T00:00:00Z")
        // save writes the credential through the store, so vc.remove works against the file.
        activity.save(activity.store.load().copy(credentials = listOf(cred)))
        // The stored hash is upper-case and the request lower-case, yet the credential is removed
        // and the file ends up with none.
        assertTrue(activity.runAction("vc.remove", JSONObject().put("credHash", "0xabcdef")).getBoolean("removed"))
        assertTrue(activity.store.load().credentials.isEmpty())
    }

    @Test
    fun signVerifyTakesAPersonalSignatureAndRefusesAnother() {
        val key = activity.secrets!!.privateKey
        val address = activity.wallet.identity!!.address
        // The signature is made once over "hola aura". Changing the last letter must make it
        // invalid for the same address.
        val signature = personalSign(key, "hola aura")
        fun valid(message: String) = activity.runAction("sign.verify", JSONObject().put("message", message)
            .put("signature", signature).put("addressOrPublicKey", address)).getBoolean("valid")
        assertTrue(valid("hola aura"))
        assertFalse(valid("hola aurb"))
    }
}
