/*
 * Connects the wallet to WalletConnect and routes incoming traffic into the app's approval queue.
 * start must run first: it initializes the core client and the wallet kit, then installs a
 * delegate that turns session proposals and session requests into PendingRequest entries.
 * Proposals are also held by pairing topic until approveProposal takes them out and approves a
 * session. Requests keep their topic and request id so that respond or respondError can send the
 * JSON-RPC reply later, and the ready flag gates pairing and replies.
 */
package app.jalvenex.aura

import android.app.Application
import android.util.Log
import app.jalvenex.aura.bridge.PendingRequest
import com.reown.android.Core
import com.reown.android.CoreClient
import com.reown.android.relay.ConnectionType
import com.reown.walletkit.client.Wallet
import com.reown.walletkit.client.WalletKit
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

/**
 * Puente WalletConnect (Reown WalletKit): las propuestas y peticiones entrantes
 * se encolan en la cola de aprobación de la app.
 */
object WalletConnectBridge {
    private const val TAG = "AuraWc"

    /**
     * Volatile so that a value set by start is seen by other threads. While it is false, pair
     * reports an error and replies are dropped without notice.
     */
    @Volatile var ready = false
        private set
    /**
     * A concurrent map shared by the delegate's thread and approveProposal; a second proposal on
     * the same pairing topic replaces the first.
     */
    private val proposals = ConcurrentHashMap<String, Wallet.Model.SessionProposal>()

    /** Métodos ofrecidos a la dApp en la sesión aprobada. */
    val jalvenexMethods = listOf("eth_chainId","eth_accounts","eth_requestAccounts","eth_getBalance","personal_sign","eth_sendTransaction","wallet_switchEthereumChain","jalvenex_getDid","jalvenex_requestSession","jalvenex_saveCredential","wallet_saveCredential","jalvenex_requestCredential","wallet_requestCredential","jalvenex_proveComplianceGate","jalvenex_action","wallet_getCredentials")

    fun start(app: Application) {
        val projectId = ""
        // Without a project ID nothing is initialized and ready stays false.
        if (projectId.isBlank()) { Log.i(TAG,"WalletConnect en espera: falta wc.projectId"); return }
        val meta = Core.Model.AppMetaData("Aura Wallet","Identidad did:jalvenex","https://wallet.example",
            listOf("https://wallet.example/favicon.ico"),"aura://wc")
        CoreClient.initialize(app, projectId, meta, ConnectionType.AUTOMATIC) {
            Log.e(TAG,"core ${it.throwable}")}
        WalletKit.initialize(Wallet.Params.Init(CoreClient)) { Log.e(TAG,"walletkit $it")}
        WalletKit.setWalletDelegate(object : WalletKit.WalletDelegate {
            override fun onSessionProposal(p: Wallet.Model.SessionProposal, v: Wallet.Model.VerifyContext) {
                // Only the pairing topic goes into the queued params, so the approver must pass it
                // back to approveProposal to find this proposal.
                proposals[p.pairingTopic] = p
                (app as AuraApp).queue.enqueue(PendingRequest(origin = p.url, method = "wc_session_proposal",
                    params = JSONArray().put(p.pairingTopic)))}
            override fun onSessionRequest(r: Wallet.Model.SessionRequest, v: Wallet.Model.VerifyContext) {
                // The raw params string is parsed as a JSON array, and the topic and request id
                // are kept so that the reply reaches the same session.
                val params = JSONArray(r.request.params)
                (app as AuraApp).queue.enqueue(PendingRequest(origin = r.peerMetaData?.url ?: "walletconnect",
                    method = r.request.method, params = params,
                    wcTopic = r.topic, wcRequestId = r.request.id))}
            override fun onConnectionStateChange(s: Wallet.Model.ConnectionState) {}
            override fun onError(e: Wallet.Model.Error) { Log.e(TAG, e.throwable.message ?: "wc")}
            override fun onSessionSettleResponse(r: Wallet.Model.SettledSessionResponse) {}
            override fun onSessionExtend(s: Wallet.Model.Session) {}
            override fun onSessionDelete(d: Wallet.Model.SessionDelete) {}
            override fun onSessionUpdateResponse(r: Wallet.Model.SessionUpdateResponse) {}
        })
        ready = true
    }

    fun pair(uri: String, onError: (String) -> Unit) {
        if (!ready) { onError("WalletConnect no está configurado (wc.projectId)"); return }
        WalletKit.pair(Wallet.Params.Pair(uri), {}, { onError(it.throwable.message ?: "pair") })
    }

    /** Aprueba una propuesta pendiente con la cuenta y la cadena dadas. */
    fun approveProposal(pairingTopic: String, account: String, chainId: Long) {
        // Unknown or already handled topics are ignored, so approving twice does nothing.
        val proposal = proposals.remove(pairingTopic) ?: return
        // Approves a single eip155 chain with one account; for example, chainId 1 and account
        // 0xabc give chain eip155:1 and account eip155:1:0xabc.
        val ns = mapOf("eip155" to Wallet.Model.Namespace.Session(
            chains = listOf("eip155:$chainId"), accounts = listOf("eip155:$chainId:$account"),
            methods = jalvenexMethods, events = listOf("chainChanged","accountsChanged")))
        val approved = WalletKit.generateApprovedNamespaces(proposal, ns)
        WalletKit.approveSession(Wallet.Params.SessionApprove(proposal.proposerPublicKey, approved),
            {}, { Log.e(TAG, it.throwable.message ?: "approve")})
    }

    fun respond(sessionTopic: String, requestId: Long, resultJson: String) {
        if (!ready) return
        WalletKit.respondSessionRequest(Wallet.Params.SessionRequestResponse(sessionTopic,
            Wallet.Model.JsonRpcResponse.JsonRpcResult(requestId, resultJson)), {}, {})
    }

    fun respondError(sessionTopic: String, requestId: Long, message: String) {
        if (!ready) return
        // Every error reply uses the fixed code 4001 together with the caller's message.
        WalletKit.respondSessionRequest(Wallet.Params.SessionRequestResponse(sessionTopic,
            Wallet.Model.JsonRpcResponse.JsonRpcError(requestId, 4001, message)), {}, {})
    }
}
