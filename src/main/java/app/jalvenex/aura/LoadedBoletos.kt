/*
 * Loads my boletos via EthRpc, and any thrown error becomes a failed Result.
 */
package app.jalvenex.aura

import app.jalvenex.aura.protocol.EthRpc

fun loadedBoletos(rpcUrl: String, me: String): Result<List<Boleto>> = runCatching {
    loadBoletos(EthRpc(rpcUrl), me)
}
