package app.jalvenex.aura

import app.jalvenex.aura.protocol.EthRpc

// Carga todos los conciertos anunciados.
// Tolerante a fallos: cualquier error deja una lista vacía en vez de tirar una excepción.
internal fun loadAnunciadosOrEmpty(rpcUrl: String): List<ShowCard> =
    runCatching { loadAnunciados(EthRpc(rpcUrl)) }.getOrElse { emptyList() }
