package app.jalvenex.aura

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import app.jalvenex.aura.protocol.DoorApdu
import app.jalvenex.aura.protocol.doorChunk
import app.jalvenex.aura.protocol.doorHead
import app.jalvenex.aura.protocol.enrollResponse
import app.jalvenex.aura.protocol.parseDoorApdu
import app.jalvenex.aura.protocol.peekJwt
import app.jalvenex.aura.protocol.verifyJwt
import app.jalvenex.aura.vault.StoredCredential
import app.jalvenex.aura.vault.WalletStore
import app.jalvenex.aura.vault.nowIso
import java.io.File

/**
 * HOST CARD EMULATION (HCE): the door speaks ISO-DEP to us, and Android
 * routes that tap's APDUs to this service, which answers from
 * [DoorSession].
 *
 * The door asks for the presentation in windows of at most 64 bytes
 * (`DoorApdu.Read`); [DoorSession.onProgress] lets the UI follow the tap.
 *
 * Provisioning uses the same ISO-DEP channel: the door application fills
 * a bounded inbox (begin/write), and commit verifies the JWT, checks that
 * it is addressed to THIS phone, and stores it in the wallet.
 *
 * NDEF text tag: the same card also serves a read-only NDEF text record
 * taken from [DoorSession.ndefText].
 */
class DoorService : HostApduService() {

    private var ndefArmed = false       // NDEF app selected this session
    private var ndefWhich = 0           // 1=CC 2=NDEF file, 0=none

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray? {
        if (commandApdu == null) return sw(0x6F00)
        return try {
            ndefAnswer(commandApdu)?.let { return it }
            when (val c = parseDoorApdu(commandApdu)) {
                DoorApdu.Select -> sw(0x9000)
                DoorApdu.UnknownAid -> sw(0x6A82)
                is DoorApdu.Identify -> identify(c.challenge)
                is DoorApdu.Present -> answer(c)
                DoorApdu.Show -> revealKeys()
                is DoorApdu.Read -> {
                    // The door asked for this window: serve at most 64 bytes.
                    val chunk = doorChunk(
                        DoorSession.tapBytes, c.offset,
                        c.length.coerceAtMost(64),
                    )
                    DoorSession.noteServed(c.offset, chunk.size)
                    chunk + sw(0x9000)
                }
                is DoorApdu.Begin -> {
                    IssuerInbox.begin(c.length); sw(0x9000)
                }
                is DoorApdu.Write -> {
                    if (IssuerInbox.write(c.offset, c.bytes)) sw(0x9000)
                    else sw(0x6A80)        // rejected by the inbox
                }
                DoorApdu.Commit -> sw(commitCredential())
                DoorApdu.Unsupported -> sw(0x6D00)
            }
        } catch (e: Exception) {
            sw(0x6F00)
        }
    }

    override fun onDeactivated(reason: Int) {
        ndefArmed = false; ndefWhich = 0
        DoorSession.abandonTap()
    }

    /**
     * Passive NDEF type-4 tag: CC + NDEF file, read-only. Only answers
     * while [DoorSession.ndefText] holds text to publish; anything else
     * falls through to the door protocol.
     */
    private fun ndefAnswer(apdu: ByteArray): ByteArray? {
        if (apdu.size < 4) return null
        val cla = apdu[0].toInt() and 0xFF
        if (cla != 0x00) return null
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF

        if (ins == 0xA4 && p1 == 0x04) {                 // NDEF app select
            val aid = apduBody(apdu) ?: return null
            if (!aid.contentEquals(NDEF_AID)) {
                ndefArmed = false; return null
            }
            val text = DoorSession.ndefText
            if (text.isNullOrBlank()) return sw(0x6A82)
            ndefArmed = true; ndefWhich = 0
            return sw(0x9000)
        }
        val text = DoorSession.ndefText ?: return null
        if (!ndefArmed || text.isBlank()) return null

        if (ins == 0xA4 && p1 == 0x00) {                 // file select
            val fid = apduBody(apdu) ?: return sw(0x6A82)
            ndefWhich = when {
                fid.contentEquals(FILE_CC) -> 1
                fid.contentEquals(FILE_NDEF) -> 2
                else -> return sw(0x6A82)
            }
            return sw(0x9000)
        }
        if (ins == 0xB0 && ndefWhich != 0) {             // read binary
            val offset = (p1 shl 8) or p2
            val le = if (apdu.size >= 5) (apdu[4].toInt() and 0xFF) else 0
            val want = if (le == 0) 256 else le
            val file = if (ndefWhich == 1) NDEF_CC else ndefFile(text)
            if (offset !in file.indices) return sw(0x6B00)
            val out = file.copyOfRange(offset, minOf(file.size, offset + want))
            return out + sw(0x9000)
        }
        return null
    }

    private fun identify(challenge: ByteArray): ByteArray {
        val k = DoorSession.privateKey ?: return sw(0x6985)
        return enrollResponse(k, challenge) + sw(0x9000)
    }

    /**
     * Pre-build the presentation, ARM it, and return the head ONLY.
     * The blob follows as DoorApdu.Read windows the door asks for, each
     * reported through [DoorSession.noteServed].
     */
    private fun answer(cmd: DoorApdu.Present): ByteArray {
        val k = DoorSession.privateKey ?: return sw(0x6985)
        val credHash = DoorSession.credHash
        if (credHash.isNullOrBlank()) return sw(0x6A82)
        val jwt = DoorSession.jwt
        val c = runCatching { peekJwt(jwt.decodeToString()) }.getOrNull()
        val issuerText = c?.issuerDid?.substringAfterLast(":").orEmpty()
        DoorSession.lastPlace = cmd.place
        // The use record is handed to DoorSession, which decides when it runs.
        DoorSession.armRecord {
            runCatching {
                recordUse(
                    file = File(filesDir, "usos.json"),
                    credHash = credHash,
                    place = cmd.place,
                    attester = issuerText,
                    title = presentTitle(c?.schemaKey.orEmpty()),
                    shared = DoorSession.showKeys?.size ?: 0,
                )
            }
        }
        DoorSession.beginTap(jwt, track = true)      // head arms NOW
        if (jwt.isNotEmpty()) {
            // Report the start of the tap before the door reads any byte.
            DoorSession.onProgress?.invoke(0, jwt.size)
        }
        return doorHead(k, credHash, cmd.challenge, jwt) + sw(0x9000)
    }

    private fun revealKeys(): ByteArray {
        val keys = DoorSession.showKeys ?: return sw(0x6D00)
        return keys.joinToString(",").encodeToByteArray() + sw(0x9000)
    }

    /**
     * Provisioning commit: the assembled bytes must be a valid JWT
     * addressed to THIS phone's principal. Verify, bind, park.
     */
    private fun commitCredential(): Int {
        if (DoorSession.privateKey == null) return 0x6985
        val bytes = IssuerInbox.commit() ?: return 0x6A80
        val jwt = bytes.decodeToString().trim()
        val c = verifyJwt(jwt)
        if (!c.valid) return 0x6A80

        val store = WalletStore(File(filesDir, "wallet.json"))
        val data = store.load()
        val addr = data.identity?.address?.takeIf { it.isNotBlank() }
            ?: data.identity?.did?.substringAfterLast(":").orEmpty()
        val subject = c.subjectDid.substringAfterLast(":")
        if (addr.isBlank() || !subject.equals(addr, ignoreCase = true)) {
            return 0x6A80                  // addressed to someone else — refuse
        }
        val entry = StoredCredential(
            id = c.credHash, jwt = jwt, credHash = c.credHash,
            schemaKey = c.schemaKey.ifEmpty { "jalvenex:Unknown:v1" },
            issuerDid = c.issuerDid, subjectDid = c.subjectDid,
            label = c.schemaKey, savedAt = nowIso(),
        )
        val creds = (data.credentials.filterNot {
            it.credHash.equals(entry.credHash, true)
        }) + entry
        store.save(data.copy(credentials = creds))
        // Re-arm the door with the best presentable for the changed set.
        doorCredential(creds)?.let { best ->
            val k = DoorSession.privateKey
            if (k != null) {
                DoorSession.arm(k, best.credHash, best.jwt)
                DoorSession.beginTap(best.jwt.encodeToByteArray())
            }
        }
        DoorSession.onCredential?.invoke()
        return 0x9000
    }
}
