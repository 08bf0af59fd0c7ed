/*
 * Holds one armed credential in memory and answers a door's challenge with a signed head, then
 * tracks the door reading the JWT until it completes or is cut off. A caller first arms the key,
 * hash and JWT with arm, may narrow the revealed keys with reveal, and then answerChallenge stages
 * a presentation record and opens a tap. Transport code reports each served chunk through
 * noteServed and ends early transfers with abandonTap. completeTap fires the staged record and
 * then onUse, and only once per tap.
 */
package app.jalvenex.aura

import app.jalvenex.aura.protocol.doorHead
import app.jalvenex.aura.protocol.peekJwt
import java.io.IOException

/**
 * Carries a credential from "Mostrar" (a chooser) to "Abrir" (a tap).
 * Memory-only: held while the app is open, dies when it closes. Each tap is
 * self-contained.
 */
object DoorSession {

    // Badge schema identifiers.
    const val DAY = "jalvenex:DayPass:v1"
    const val ELECTOR = "jalvenex:Elector:v1"
    const val MEMBER = "jalvenex:Member:v1"

    @Volatile var privateKey: String? = null
        private set

    @Volatile var credHash: String? = null
        private set

    /** The armed credential JWT. */
    @Volatile var jwt: ByteArray = ByteArray(0)
        private set

    @Volatile var showKeys: List<String>? = null
        private set

    @Volatile var chosenHash: String? = null
        private set

    /**
     * Set by answerChallenge from the door's place, already filtered and at most 40 characters
     * long.
     */
    @Volatile var lastPlace: String = ""

    @Volatile var ndefText: String? = null

    @Volatile var onCredential: (() -> Unit)? = null
    /** Fires once when the door has taken the whole JWT — "listo". */
    @Volatile var onUse: (() -> Unit)? = null
    /** Bytes-sent progress of the live JWT transfer: (sentSoFar, total). */
    @Volatile var onProgress: ((Int, Int) -> Unit)? = null
    /** Fires when a started transfer dies short of the end — "se cortó". */
    @Volatile var onCut: (() -> Unit)? = null

    /** Record of the last tap: (place, credHash, issuer, schema, revealed key count).
     *  Fires only on a complete tap. */
    @Volatile var onPresented: ((String, String, String, String, Int) -> Unit)? = null

    /** Starts serving [bytes]; with [track], follows the transfer until the door has read them all. */
    fun beginTap(bytes: ByteArray, track: Boolean = false) {
        // Kept even when untracked, so the bytes can still be served without any progress or
        // record handling.
        tapBytes = bytes
        // An untracked tap is marked done right away, so noteServed ignores it and completeTap
        // returns without firing anything.
        if (!track) { tapOpen = false; tapDone = true; pendingRecord = null; return }
        tapTotal = bytes.size; tapServed = 0; tapDone = false
        // An empty credential is vacuously delivered — resolve it here rather than
        // leave the tap open waiting on a read that will never come.
        tapOpen = bytes.isNotEmpty()
        // Runs after tapOpen is false, so the staged record and onUse still fire even though no
        // read ever arrives.
        if (bytes.isEmpty()) completeTap()
    }

    /** Bytes [offset, offset+length) were just served to the door. Report progress and
     *  resolve the tap once the door has taken the final byte. */
    fun noteServed(offset: Int, length: Int) {
        // Reads that come after completion or abandonment, and zero-length reads, leave the state
        // unchanged.
        if (!tapOpen || tapDone || length <= 0) return
        // Progress only grows: with total 100, a read at (0, 60) gives 60, and a later (60, 60)
        // clips to 100 and completes. Re-reading (0, 60) after that cannot lower tapServed.
        val end = (offset + length).coerceAtMost(tapTotal)
        if (end > tapServed) tapServed = end
        onProgress?.invoke(tapServed, tapTotal)
        if (tapServed >= tapTotal) completeTap()
    }

    /** Stage the directory record for THIS tap; it fires only if the tap completes. */
    fun armRecord(record: () -> Unit) { pendingRecord = record }

    /** Idempotent; resolves the tap once delivery is done. */
    fun completeTap() {
        if (tapDone) return
        tapDone = true; tapOpen = false
        // The slot is cleared before the call, so a second completeTap or a re-entrant call cannot
        // fire the record again.
        val rec = pendingRecord; pendingRecord = null
        // The record always fires before onUse.
        rec?.invoke()
        onUse?.invoke()
    }

    /** The live transfer ended before delivery completed. */
    fun abandonTap() { if (tapOpen && !tapDone) { tapOpen = false; pendingRecord = null; onCut?.invoke() } }

    /**
     * Written only by beginTap. Whatever serves the door's reads can use it.
     */
    @Volatile var tapBytes: ByteArray = ByteArray(0)
        private set
    @Volatile private var tapServed = 0
    @Volatile private var tapTotal = 0
    @Volatile private var tapOpen = false
    @Volatile private var tapDone = false

    @Volatile private var pendingRecord: (() -> Unit)? = null

    /**
     * Leaves chosenHash, showKeys and any open tap untouched.
     */
    fun arm(key: String, hash: String, rawJwt: String) {
        privateKey = key; credHash = hash
        jwt = rawJwt.toByteArray(Charsets.UTF_8)
    }

    /** Drop the armed credential. */
    fun clear() { privateKey = null; credHash = null; jwt = ByteArray(0); showKeys = null }

    /**
     * A blank hash counts as no choice.
     */
    fun choose(hash: String) { chosenHash = if (hash.isBlank()) null else hash }

    /** Keeps only plain letter keys, trimmed, de-duplicated and sorted. */
    fun reveal(keys: List<String>?) {
        // A null list stays null, so showBytes then answers 0xFF. For example, [" b", "a", "a1",
        // "b"] becomes ["a", "b"].
        showKeys = keys
            ?.map { it.trim() }
            ?.filter { Regex("[A-Za-z]+").matches(it) }
            ?.distinct()
            ?.sorted()
    }

    /** Answers a door's 16-byte challenge with a status byte followed by the signed head,
     *  and arms the tap that serves the JWT. 0x85: nothing armed; 0x82: no credential or bad challenge. */
    @Throws(IOException::class)
    fun answerChallenge(challenge: ByteArray, place: String): ByteArray {
        val key = privateKey ?: return byteArrayOf(0x85.toByte())
        val hash = credHash?.takeIf { it.isNotBlank() } ?: return byteArrayOf(0x82.toByte())
        // Both kinds of failure return the same 0x82 byte, so the door cannot tell them apart.
        if (challenge.size != 16) return byteArrayOf(0x82.toByte())
        // For example, "Sala #3!" becomes "Sala 3".
        lastPlace = place.filter { it == ' ' || it.isLetterOrDigit() || it in ".,:-" }.take(40)
        val token = jwt
        // If the JWT can't be parsed, issuer and schema stay empty and the tap still goes ahead.
        val view = runCatching { peekJwt(String(token, Charsets.UTF_8)) }.getOrNull()
        // Keeps only the last colon segment of the issuer DID, so "did:web:x" gives "x".
        val issuer = view?.issuerDid?.substringAfterLast(":") ?: ""
        val schema = view?.schemaKey ?: ""
        val shown = showKeys?.size ?: 0
        // Staged before beginTap so that an empty token, which completes at once, still fires the
        // record. The lambda reads lastPlace when it runs, not when it is staged.
        armRecord { onPresented?.invoke(lastPlace, hash, issuer, schema, shown) }
        beginTap(token, true)
        // Reports 0 of total at once, before the door has read any bytes.
        if (token.isNotEmpty()) onProgress?.invoke(0, token.size)
        // A leading 0 marks success, and the signed head follows it.
        return byteArrayOf(0) + doorHead(key, hash, challenge, token)
    }

    /** The revealed keys, comma-joined, for the door to read; 0xFF when none were revealed. */
    fun showBytes(): ByteArray {
        val keys = showKeys ?: return byteArrayOf(0xFF.toByte())
        return keys.joinToString(",").toByteArray(Charsets.UTF_8)
    }
}
