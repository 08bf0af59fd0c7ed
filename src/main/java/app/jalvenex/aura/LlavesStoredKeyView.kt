/*
 * Fetches the key seat for a stored key's fingerprint through the given RPC URL; any exception
 * yields null.
 */
package app.jalvenex.aura

import app.jalvenex.aura.protocol.KeySeatView
import app.jalvenex.aura.protocol.readKeySeat
import app.jalvenex.aura.vault.OfficialKey

internal fun readStoredKeyView(rpcUrl: String, stored: OfficialKey): KeySeatView? =
    runCatching { readKeySeat(rpcUrl, KEY_SEAT, stored.fingerprint) }.getOrNull()
