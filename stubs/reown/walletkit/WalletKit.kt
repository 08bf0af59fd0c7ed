/*
 * Stand-in for com.reown.walletkit (see Reown.kt): the Wallet model and the WalletKit client that
 * WalletConnectBridge.kt calls. No relay is reachable here, so nothing arrives and every call that
 * would reach the relay answers its onError.
 */
@file:Suppress("unused", "UNUSED_PARAMETER")

package com.reown.walletkit.client

import com.reown.android.CoreClient

/**
 * Mirrors the wallet-side WalletConnect client's types and calls; the delegate kept by
 * setWalletDelegate is never invoked, so no proposal, request or connection-state callback ever
 * fires, unlike the real WalletKit, which delivers these from paired dapps over the relay.
 */
object Wallet {
    object Params {
        data class Init(val core: CoreClient)
        data class Pair(val uri: String)
        data class SessionApprove(val proposerPublicKey: String, val namespaces: Map<String, Model.Namespace.Session>)
        data class SessionRequestResponse(val sessionTopic: String, val jsonRpcResponse: Model.JsonRpcResponse)
    }

    object Model {
        data class Error(val throwable: Throwable)
        data class AppMetaData(val name: String, val description: String, val url: String, val icons: List<String>)
        data class SessionProposal(val pairingTopic: String, val url: String, val proposerPublicKey: String)
        data class VerifyContext(val origin: String)
        data class SessionRequest(val topic: String, val peerMetaData: AppMetaData?, val request: JSONRPCRequest) {
            data class JSONRPCRequest(val id: Long, val method: String, val params: String)
        }
        data class ConnectionState(val isAvailable: Boolean)
        data class Session(val topic: String)
        data class SessionDelete(val topic: String)
        data class SettledSessionResponse(val session: Session?)
        data class SessionUpdateResponse(val topic: String)
        sealed class Namespace {
            data class Session(val chains: List<String>, val accounts: List<String>, val methods: List<String>, val events: List<String>) : Namespace()
        }
        sealed class JsonRpcResponse {
            data class JsonRpcResult(val id: Long, val result: String) : JsonRpcResponse()
            data class JsonRpcError(val id: Long, val code: Int, val message: String) : JsonRpcResponse()
        }
    }
}

object WalletKit {
    interface WalletDelegate {
        fun onSessionProposal(sessionProposal: Wallet.Model.SessionProposal, verifyContext: Wallet.Model.VerifyContext)
        fun onSessionRequest(sessionRequest: Wallet.Model.SessionRequest, verifyContext: Wallet.Model.VerifyContext)
        fun onConnectionStateChange(state: Wallet.Model.ConnectionState)
        fun onError(error: Wallet.Model.Error)
        fun onSessionSettleResponse(settleSessionResponse: Wallet.Model.SettledSessionResponse)
        fun onSessionExtend(session: Wallet.Model.Session)
        fun onSessionDelete(sessionDelete: Wallet.Model.SessionDelete)
        fun onSessionUpdateResponse(sessionUpdateResponse: Wallet.Model.SessionUpdateResponse)
    }

    private var delegate: WalletDelegate? = null
    private fun offline() = Wallet.Model.Error(IllegalStateException("WalletConnect: sin relay"))

    /**
     * Ignores both arguments and never calls onError, whereas the real initialize sets up the
     * client and reports setup failures through onError.
     */
    fun initialize(params: Wallet.Params.Init, onError: (Wallet.Model.Error) -> Unit) {}

    fun setWalletDelegate(walletDelegate: WalletDelegate) { delegate = walletDelegate }

    fun pair(params: Wallet.Params.Pair, onSuccess: (Wallet.Params.Pair) -> Unit, onError: (Wallet.Model.Error) -> Unit) =
        onError(offline())

    /** Keeps, of the offered namespaces, those the proposal can take: here all of them. */
    fun generateApprovedNamespaces(
        sessionProposal: Wallet.Model.SessionProposal,
        supportedNamespaces: Map<String, Wallet.Model.Namespace.Session>,
    ): Map<String, Wallet.Model.Namespace.Session> = supportedNamespaces

    fun approveSession(params: Wallet.Params.SessionApprove, onSuccess: (Wallet.Params.SessionApprove) -> Unit, onError: (Wallet.Model.Error) -> Unit) =
        onError(offline())

    fun respondSessionRequest(
        params: Wallet.Params.SessionRequestResponse,
        onSuccess: (Wallet.Params.SessionRequestResponse) -> Unit,
        onError: (Wallet.Model.Error) -> Unit,
    ) = onError(offline())
}
