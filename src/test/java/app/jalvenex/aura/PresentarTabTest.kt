/*
 * Tests the presentar tab inside MainActivity. openWallet saves a random key as the rule
 * activity's identity, and on request funds it and points it at the local chain. showTab then sets
 * PresentarTab as the content of the activity's ComposeView. The Bluetooth test starts
 * advertising, then calls the captured GATT server's callback directly. It writes a challenge with
 * a place name, reads the head and body back in chunks, and checks the use recorded in usos.json.
 * The NFC test imports a credential issued by a separate chain wallet, starts reader mode, and
 * dispatches a mock tag. DoorIsoDep answers that tag from a DoorService, and the test expects the
 * check to pass and reader mode to end.
 */
package app.jalvenex.aura

import android.Manifest
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.nfc.NfcAdapter
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.jalvenex.aura.identity.importPrivateKey
import app.jalvenex.aura.vault.encryptSecrets
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowNfcAdapter
import org.web3j.crypto.Keys
import org.web3j.utils.Numeric

/** The GATT server EmisorCredencial opened last, with the service it added. */
@Implements(BluetoothGattServer::class)
class LastGattServer : ShadowBluetoothGattServer() {
    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        last = this; added = service
        return super.addService(service)
    }
    /**
     * Static because the shadow is created by Robolectric. A later addService call overwrites both
     * values.
     */
    companion object { var last: LastGattServer? = null; var added: BluetoothGattService? = null }
}

/** The presentar tab hosted in MainActivity: Bluetooth presentation and checking another phone. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LastGattServer::class, DoorIsoDep::class])
class PresentarTabTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After fun reset() { DoorSession.clear() }

    /**
     * Pads the random private key to 64 hex digits (32 bytes), so a key with leading zero bytes
     * keeps its full length.
     */
    private val id = importPrivateKey(Numeric.toHexStringWithPrefixZeroPadded(Keys.createEcKeyPair().privateKey, 64), "hardhat")

    /** Opens the rule's activity on [id] (the test activities share one wallet.json, so this comes last). */
    private fun openWallet(chain: Boolean): MainActivity {
        val activity = rule.activity
        // Runs on the UI thread and stores a vault encrypted with the shared test password,
        // alongside the plain secrets.
        rule.runOnUiThread { activity.saveIdentity(id.public, encryptSecrets(id.secrets, Wallets.PASSWORD), id.secrets, Wallets.PASSWORD, 0) }
        if (chain) {
            // Funds the address before "settings.sync" points the wallet at the chain.
            LocalChain.fund(id.public.address)
            activity.runAction("settings.sync", LocalChain.sync)
        }
        return activity
    }

    /** Shows the tab in the activity's own ComposeView, as the creds section hosts it. */
    private fun showTab(activity: MainActivity) = rule.runOnUiThread {
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent { PresentarTab(activity) }
    }

    @Test
    fun bluetoothAnswersAChallengeServesHeadAndBodyAndRecordsTheUse() {
        val activity = openWallet(chain = false)
        val jwt = DoorServiceTest.importMember(activity, JSONObject().put("nombres", "Ana"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        showTab(activity)
        rule.onNodeWithText("Acercar por Bluetooth").performClick()
        rule.waitForIdle()

        val server = LastGattServer.last!!
        val service = LastGattServer.added!!
        val callback = server.gattServerCallback
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Reads at offset 0 each time and appends each reply until an empty one. Each read must
        // therefore return the next chunk. clearResponses keeps last() to this read's reply only.
        fun readAll(uuid: java.util.UUID): ByteArray {
            var out = ByteArray(0)
            while (true) {
                server.clearResponses()
                callback.onCharacteristicReadRequest(device, 2, 0, service.getCharacteristic(uuid))
                val part = server.responses.last() ?: ByteArray(0)
                if (part.isEmpty()) return out
                out += part
            }
        }
        rule.runOnUiThread {
            callback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED)
            // The written value is 16 bytes of 3 (the challenge) followed by the place name in
            // UTF-8.
            callback.onCharacteristicWriteRequest(device, 1, service.getCharacteristic(CRED_CHALLENGE), false, true, 0,
                ByteArray(16) { 3 } + "Caseta 2".encodeToByteArray())
            val head = readAll(CRED_HEAD)
            // The head must start with a zero byte and be exactly 100 bytes long.
            assertEquals(0, head[0].toInt())
            assertEquals(100, head.size)
            assertEquals(jwt, readAll(CRED_BODY).decodeToString())
        }
        // The tab shows "Listo" once the presentation ends, and only then is the use row checked.
        rule.waitFor("Listo")
        val row = JSONArray(File(activity.filesDir, "usos.json").readText()).getJSONObject(0)
        assertEquals("Caseta 2", row.getString("place"))
        assertEquals("Membresía", row.getString("title"))
        assertEquals(activity.wallet.credentials.single().credHash, row.getString("credHash"))
    }

    @Test
    fun checkingAnotherPhoneReadsItInReaderModeAndChecksTheChain() {
        // The issuer is a separate wallet on the chain that issues claims to id's address.
        val issuer = Wallets.fresh(chain = true)
        val issued = issuer.runAction("vc.issueClaims", JSONObject().put("subject", id.public.address)
            .put("claims", JSONObject().put("nombres", "Ana")))
        val activity = openWallet(chain = true)
        activity.runAction("vc.import", JSONObject().put("jwt", issued.getString("jwt")))
        DoorSession.reveal(listOf("nombres"))
        // Routes the tag's APDUs to a DoorService built after the import and reveal.
        DoorIsoDep.door = org.robolectric.Robolectric.buildService(DoorService::class.java).create().get()
        // Both NFC hardware and the NFC system feature are declared, so the tab treats the device
        // as having NFC.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(activity.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        showTab(activity)
        // The text is found in the unmerged tree, and the click action is performed on its parent
        // node.
        rule.onNode(hasText("Revisar otro teléfono"), useUnmergedTree = true).onParent().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitFor("Acerca el otro teléfono")
        val nfc = Shadow.extract<ShadowNfcAdapter>(NfcAdapter.getDefaultAdapter(activity))
        rule.runOnUiThread { nfc.dispatchTagDiscovered(PeerTapTest.peerTag()) }
        // "Cuadra" is the passing result, and the revealed name must then appear.
        rule.waitFor("Cuadra")
        rule.waitFor("Ana")
        rule.onNode(hasText("Dejar de leer"), useUnmergedTree = true).onParent().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        // Pressing "Dejar de leer" must take the adapter out of reader mode.
        assertEquals(false, nfc.isInReaderMode)
    }
}
