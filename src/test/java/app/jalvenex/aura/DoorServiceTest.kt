/*
 * Exercises DoorService as a host card: APDUs built by apdu() go into processCommandApdu, and sw
 * reads the two trailing status bytes of each reply. The holder wallet arms DoorSession, which
 * holds global state, so reset clears it after every test. A presentation runs select, identity
 * challenge, a signed header, then chunked reads of the JWT. A delivery runs a length, chunked
 * writes and a commit. The tests expect use to be recorded in usos.json only after the last byte
 * is read.
 */
package app.jalvenex.aura

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import app.jalvenex.aura.identity.recoverPersonal
import app.jalvenex.aura.protocol.DOOR_AID
import app.jalvenex.aura.protocol.issueJwt
import app.jalvenex.aura.protocol.shareMessage
import app.jalvenex.aura.protocol.verifyJwt
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Keys
import org.web3j.utils.Numeric

/** The NFC card: DoorService answering a door's APDUs from the DoorSession MainActivity arms. */
@RunWith(RobolectricTestRunner::class)
class DoorServiceTest {
    private val holder = Wallets.fresh()
    private val door = Robolectric.buildService(DoorService::class.java).create().get()

    /**
     * DoorSession state outlives a test, so its NDEF text, choice and armed credential are cleared
     * after each one.
     */
    @After fun reset() { DoorSession.ndefText = null; DoorSession.choose(""); DoorSession.clear() }

    /**
     * The tests expect a reply to every command, hence the non-null assertion.
     */
    private fun send(apdu: ByteArray) = door.processCommandApdu(apdu, null)!!
    /**
     * The status word is taken from the last two bytes, unsigned; a reply ending 0x90 0x00 gives
     * 0x9000.
     */
    private fun sw(r: ByteArray) = ((r[r.size - 2].toInt() and 0xFF) shl 8) or (r[r.size - 1].toInt() and 0xFF)
    private fun body(r: ByteArray) = r.copyOf(r.size - 2)

    @Test
    fun presentsTheArmedCredentialToADoorAndRecordsTheUse() {
        val jwt = importMember(holder, JSONObject().put("nombres", "Ana").put("curp", "X1"))
        assertEquals(0x9000, sw(send(apdu(0xA4, 4, 0, DOOR_AID))))
        val reto = ByteArray(16) { it.toByte() }
        // The reply to the 16-byte challenge begins with the holder's 20-byte address.
        val id = body(send(apdu(0x10, data = reto)))
        assertEquals(holder.wallet.identity!!.address.lowercase(), Numeric.toHexString(id.copyOf(20)))

        DoorSession.reveal(listOf("nombres"))
        // The header command carries the same challenge followed by the place text.
        val head = send(apdu(0x20, data = reto + "Sala 3!".encodeToByteArray()))
        assertEquals(0x9000, sw(head))
        val h = body(head)
        // The 99 bytes are a 32-byte credential hash, a 65-byte signature and a 2-byte big-endian
        // length of the JWT still to read.
        assertEquals(99, h.size)
        val credHash = Numeric.toHexString(h.copyOf(32))
        // The signature is over shareMessage of the challenge and hash, and it recovers to the
        // holder's address.
        val signer = recoverPersonal(shareMessage(Numeric.toHexString(reto), credHash), Numeric.toHexString(h.copyOfRange(32, 97)))
        assertTrue(signer.equals(holder.wallet.identity!!.address, true))
        val total = ((h[97].toInt() and 0xFF) shl 8) or (h[98].toInt() and 0xFF)
        val usos = File(holder.filesDir, "usos.json")
        var read = ByteArray(0)
        while (read.size < total) {
            assertTrue(!usos.exists())                       // no record before the last byte
            // In this read command, P1 and P2 hold the offset high and low, and Le is 0xFF. After
            // 128 bytes the next read asks at 0x00 0x80. Each reply must carry at most 64 bytes.
            val r = send(byteArrayOf(0, 0x21, (read.size shr 8).toByte(), read.size.toByte(), 0xFF.toByte()))
            assertTrue(body(r).size <= 64)
            read += body(r)
        }
        assertEquals(jwt, read.decodeToString())
        assertTrue(verifyJwt(read.decodeToString()).valid)
        val row = JSONArray(usos.readText()).getJSONObject(0)
        // The recorded place drops the trailing "!" of "Sala 3!".
        assertEquals("Sala 3", row.getString("place"))
        assertEquals("Membresía", row.getString("title"))
        assertEquals(credHash, row.getString("credHash"))
        assertEquals(1, row.getInt("shared"))
        // Instruction 0x22 then returns the names of the revealed fields.
        assertEquals("nombres", body(send(apdu(0x22))).decodeToString())
    }

    @Test
    fun commitStoresADeliveredCredentialAndRefusesOneForSomeoneElse() {
        val mine = credentialFor(holder.wallet.identity!!.address, holder.wallet.settings.network, JSONObject().put("nombres", "Eva"))
        assertEquals(0x9000, sw(deliver(mine)))
        assertTrue(holder.store.load().credentials.any { it.jwt == mine && it.label == "jalvenex:Member:v1" })
        assertTrue(holder.wallet.credentials.any { it.jwt == mine })
        assertEquals(1, holder.incomingDelivery)
        // Committing the only presentable credential arms it in DoorSession.
        assertEquals(mine, DoorSession.jwt.decodeToString())    // the only presentable one is armed

        val other = credentialFor(Keys.toChecksumAddress(Keys.getAddress(Keys.createEcKeyPair())), "hardhat", JSONObject())
        // A credential issued to another address is refused with 0x6A80 and is not stored.
        assertEquals(0x6A80, sw(deliver(other)))
        assertEquals(1, holder.store.load().credentials.size)
    }

    @Test
    fun lockedUnknownAndCutTapsAreRefused() {
        importMember(holder, JSONObject().put("nombres", "Ana"))
        // An unknown AID answers 0x6A82 and an unknown instruction 0x6D00.
        assertEquals(0x6A82, sw(send(apdu(0xA4, 4, 0, byteArrayOf(1, 2, 3, 4, 5)))))
        assertEquals(0x6D00, sw(send(apdu(0x77))))
        // A tap cut before the last byte records nothing and reports the cut.
        var cut = false
        DoorSession.onCut = { cut = true }
        send(apdu(0x20, data = ByteArray(16)))
        send(byteArrayOf(0, 0x21, 0, 0, 64))
        // Deactivating after one 64-byte read counts as a cut, and it calls onCut.
        door.onDeactivated(0)
        assertTrue(cut && !File(holder.filesDir, "usos.json").exists())
        DoorSession.onCut = null

        // Once the wallet is locked, challenge, header and commit all answer 0x6985.
        holder.lock()
        assertEquals(0x6985, sw(send(apdu(0x10, data = ByteArray(16)))))
        assertEquals(0x6985, sw(send(apdu(0x20, data = ByteArray(16)))))
        assertEquals(0x6985, sw(send(apdu(0x32))))
    }

    @Test
    fun ndefTagReadsLikeAType4Reader() {
        val ndefAid = byteArrayOf(0xD2.toByte(), 0x76, 0, 0, 0x85.toByte(), 1, 1)
        assertEquals(0x6A82, sw(send(apdu(0xA4, 4, 0, ndefAid))))      // nothing published
        // A short URL and a 700-character text; 700 needs both bytes of the 2-byte message length.
        for (text in listOf("https://aura.example/c/1", "x".repeat(700))) {
            DoorSession.ndefText = text
            assertEquals(0x9000, sw(send(apdu(0xA4, 4, 0, ndefAid))))
            // P1 0 with P2 0x0C selects a file by identifier; file E1 03 is then read as cc.
            assertEquals(0x9000, sw(send(apdu(0xA4, 0, 0x0C, byteArrayOf(0xE1.toByte(), 0x03)))))
            val cc = body(send(byteArrayOf(0, 0xB0.toByte(), 0, 0, 15)))
            assertEquals(0x20, cc[2].toInt())                              // mapping version 2.0
            // Bytes 3 and 4 of cc give the largest read, which caps each chunk below.
            val mle = ((cc[3].toInt() and 0xFF) shl 8) or (cc[4].toInt() and 0xFF)
            assertArrayEquals(byteArrayOf(4, 6), cc.copyOfRange(7, 9))
            assertEquals(0xFF, cc[14].toInt() and 0xFF)                    // read-only
            // Bytes 9 and 10 of cc name the message file, which is selected next.
            assertEquals(0x9000, sw(send(apdu(0xA4, 0, 0x0C, cc.copyOfRange(9, 11)))))
            val nlenBytes = body(send(byteArrayOf(0, 0xB0.toByte(), 0, 0, 2)))
            // The message file starts with a 2-byte big-endian length, and the message follows at
            // offset 2.
            val nlen = ((nlenBytes[0].toInt() and 0xFF) shl 8) or (nlenBytes[1].toInt() and 0xFF)
            var msg = ByteArray(0)
            while (msg.size < nlen) {
                val off = 2 + msg.size
                // Each read starts after the length prefix and asks for at most mle bytes or what
                // is left.
                msg += body(send(byteArrayOf(0, 0xB0.toByte(), (off shr 8).toByte(), off.toByte(), minOf(mle, nlen - msg.size).toByte())))
            }
            val record = NdefMessage(msg).records.single()
            assertArrayEquals(NdefRecord.RTD_TEXT, record.type)
            // The text starts after the first 3 payload bytes.
            assertEquals(text, record.payload.copyOfRange(3, record.payload.size).decodeToString())
        }
    }

    private fun deliver(jwt: String): ByteArray {
        val bytes = jwt.encodeToByteArray()
        // Announces the length as 4 big-endian bytes, so a 450-byte JWT sends 0, 0, 1, 0xC2.
        send(apdu(0x30, data = byteArrayOf((bytes.size shr 24).toByte(), (bytes.size shr 16).toByte(), (bytes.size shr 8).toByte(), bytes.size.toByte())))
        // Writes 200-byte chunks with the running offset in P1 and P2, which for 450 bytes gives
        // offsets 0, 200 and 400.
        bytes.toList().chunked(200).fold(0) { off, part ->
            assertEquals(0x9000, sw(send(apdu(0x31, off shr 8, off and 0xFF, part.toByteArray())))); off + part.size
        }
        return send(apdu(0x32))
    }

    companion object {
        /**
         * Builds a header of CLA 0, INS, P1 and P2; when there is data, one length byte precedes
         * it. apdu(0x77) alone is 4 bytes.
         */
        fun apdu(ins: Int, p1: Int = 0, p2: Int = 0, data: ByteArray? = null): ByteArray =
            byteArrayOf(0, ins.toByte(), p1.toByte(), p2.toByte()) + (data?.let { byteArrayOf(it.size.toByte()) + it } ?: ByteArray(0))

        private val issuerKey = "0x" + "11".repeat(32)

        /**
         * Issues a Member credential signed with the fixed issuer key; first takes the JWT from
         * the returned pair.
         */
        fun credentialFor(address: String, network: String, claims: JSONObject): String =
            issueJwt(issuerKey, network, address, claims, "jalvenex:Member:v1", null).first

        /** A Member credential for [activity]'s identity, imported through "vc.import". */
        fun importMember(activity: MainActivity, claims: JSONObject): String {
            val jwt = credentialFor(activity.wallet.identity!!.address, activity.wallet.settings.network, claims)
            // Imports through the dispatcher, as the app would.
            activity.runAction("vc.import", JSONObject().put("jwt", jwt))
            return jwt
        }
    }
}
