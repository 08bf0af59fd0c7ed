/*
 * Reads another phone over NFC without hardware. DoorIsoDep replaces IsoDep.transceive and hands
 * every command APDU to a DoorService. That service is held in a companion field and built in each
 * test's init. readHolder and readPeer run against the holder wallet with a fixed 16-byte
 * challenge. DoorSession is cleared after each test so revealed fields do not carry over.
 */
package app.jalvenex.aura

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import app.jalvenex.aura.identity.recoverPersonal
import app.jalvenex.aura.protocol.shareMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.web3j.utils.Numeric

/** IsoDep whose other end is this app's DoorService, as another phone held to this one. */
@Implements(IsoDep::class)
class DoorIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = door!!.processCommandApdu(data, null)!!
    /**
     * Kept in a companion because Robolectric creates the shadow instances itself. The test must
     * place the service here before any tag is read.
     */
    companion object { var door: DoorService? = null }
}

/** Reading another phone (PeerTap.kt) through a shadowed IsoDep against DoorService. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DoorIsoDep::class])
class PeerTapTest {
    private val holder = Wallets.fresh()
    /**
     * The challenge bytes are 0, 7, 14 … 105, computed as index × 7.
     */
    private val reto = ByteArray(16) { (it * 7).toByte() }

    init { DoorIsoDep.door = Robolectric.buildService(DoorService::class.java).create().get() }

    @After fun reset() { DoorSession.clear() }

    @Test
    fun readHolderGivesTheAddressAndTellsALockedPhone() {
        assertEquals(holder.wallet.identity!!.address.lowercase(), readHolder(peerTag(), reto))
        // Once the holder is locked, the read throws, and the test compares only the message.
        holder.lock()
        assertEquals("El otro CiGo está bloqueado.", runCatching { readHolder(peerTag(), reto) }.exceptionOrNull()?.message)
    }

    @Test
    fun readPeerGetsTheSignedHeadTheWholeCredentialAndTheShownKeys() {
        // Before any credential is imported, readPeer fails with a message that begins with this
        // text.
        assertTrue(runCatching { readPeer(peerTag(), reto) }.exceptionOrNull()!!.message!!.startsWith("El otro CiGo no completó"))
        // The 300-character "nota" field is never revealed, so it must not appear among the shown
        // keys.
        val jwt = DoorServiceTest.importMember(holder, JSONObject().put("nombres", "Ana").put("curp", "X1").put("nota", "y".repeat(300)))
        DoorSession.reveal(listOf("nombres", "curp"))
        val peer = readPeer(peerTag(), reto)
        assertEquals(jwt, peer.jwt)
        // The keys were revealed as nombres, curp but come back sorted.
        assertEquals(listOf("curp", "nombres"), peer.show)
        assertEquals(holder.wallet.credentials.single().credHash, peer.credHash)
        // The signature covers the challenge in hex together with credHash. It ties the reply to
        // this read, and recovering it must give the holder's address.
        val signer = recoverPersonal(shareMessage(Numeric.toHexString(reto), peer.credHash), peer.signature)
        assertTrue(signer.equals(holder.wallet.identity!!.address, true))
    }

    companion object {
        /**
         * A mock tag that offers only ISO_DEP, with one empty extras bundle and a four-byte id.
         */
        fun peerTag(): Tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
    }
}
