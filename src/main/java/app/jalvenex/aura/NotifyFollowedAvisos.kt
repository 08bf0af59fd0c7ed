/*
 * Collects the addresses of the organizers marked as followed and passes them to leerAnuncios.
 */
package app.jalvenex.aura

import android.content.Context

internal fun notifyFollowedAvisos(
    context: Context,
    rpcUrl: String,
    loaded: List<OrganizadorAviso>,
) {
    // Any exception is swallowed, so a failure never reaches the caller.
    runCatching {
        val followedAddrs = loaded.filter { it.following }.map { it.address }
        leerAnuncios(context, rpcUrl, followedAddrs)
    }
}
