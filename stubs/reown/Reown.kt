/*
 * Stand-in for the WalletConnect SDK (com.reown:android-core and com.reown:walletkit), which no
 * registry here serves and whose relay service can't be had. It holds exactly the classes and
 * members that WalletConnectBridge.kt calls, so the app compiles and runs; it connects to nothing.
 * initialize takes the delegate but no proposal or request ever arrives; pair, approveSession and
 * respondSessionRequest report through onError that no relay is reachable.
 */
@file:Suppress("unused", "UNUSED_PARAMETER")

package com.reown.android

import android.app.Application
import com.reown.android.relay.ConnectionType

object Core {
    object Model {
        data class AppMetaData(
            val name: String,
            val description: String,
            val url: String,
            val icons: List<String>,
            val redirect: String?,
        )

        data class Error(val throwable: Throwable)
    }
}

object CoreClient {
    fun initialize(
        application: Application,
        projectId: String,
        metaData: Core.Model.AppMetaData,
        connectionType: ConnectionType,
        onError: (Core.Model.Error) -> Unit,
    ) {
        if (projectId.isBlank()) onError(Core.Model.Error(IllegalArgumentException("projectId vacío")))
    }
}
