/*
 * Fetches the key seat for a stored key's fingerprint through the given RPC URL; any exception
 * yields null.
 */
package app.jalvenex.aura

import app.jalvenex.aura.protocol.KeySeatView
import app.jalvenex.aura.protocol.readKeySeat
import app.jalvenex.aura.vault.OfficialKey

internal fun readStoredKeyView(rpcUrl: String, stored: OfficialKey): KeySeatView? =
    runCatching { readKeySeat(rpcUrl, "0xc4f7BfA02e41daa53443F742f5e10a8BFf3DBDA9", stored.fingerprint) }.getOrNull()
