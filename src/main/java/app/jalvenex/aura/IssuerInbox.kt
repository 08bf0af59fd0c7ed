/*
 * Reassembles one packet from in-order chunks: begin sizes the buffer, write appends each chunk,
 * and commit returns a copy once every byte has arrived.
 */
package app.jalvenex.aura

/**
 * Recibe un paquete por trozos consecutivos hasta completar la longitud anunciada en begin.
 */
internal object IssuerInbox {
    private var expected = 0
    private var received = 0
    private var body = ByteArray(0)

    /**
     * Calling begin again discards any partial packet.
     */
    fun begin(length: Int) {
        expected = length
        received = 0
        body = ByteArray(length)
    }

    fun write(offset: Int, bytes: ByteArray): Boolean {
        // Rejects writes before begin, gaps, overlaps and overflow; e.g. with expected 10 and
        // received 4, only offset 4 with at most 6 bytes is accepted.
        if (expected <= 0 || offset != received || offset + bytes.size > expected) return false
        bytes.copyInto(body, offset)
        received += bytes.size
        return true
    }

    /** El paquete solo es válido cuando ha llegado entero y cuadrado. */
    fun commit(): ByteArray? =
        if (expected > 0 && received == expected) body.copyOf() else null
}
