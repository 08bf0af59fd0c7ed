/*
 * Loads organizers for me from the boleto snapshot via EthRpc, and returns an empty list on any
 * error.
 */
package app.jalvenex.aura

import app.jalvenex.aura.protocol.EthRpc

internal fun loadOrganizadoresOrEmpty(
    rpcUrl: String,
    me: String,
    snapshot: List<Boleto>,
): List<OrganizadorAviso> =
    runCatching { cargarOrganizadores(EthRpc(rpcUrl), me, snapshot) }.getOrElse { emptyList() }
