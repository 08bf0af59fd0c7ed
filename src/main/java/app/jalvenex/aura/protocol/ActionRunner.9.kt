/*
 * Answers wallet and chain queries and signs or sends transactions, returning every result as a
 * JSONObject. Reads go straight to the RPC client and decode hex fields through hexLong, hexWei
 * and hexBig, which fall back to zero or null instead of throwing. Writes go through send, which
 * needs unlocked secrets and a chain id before handing off to sendContract. The account address
 * comes from the address supplier, or from the private key when that supplier yields null, in
 * which case the vault must be unlocked.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.addressFromPrivateKey
import app.jalvenex.aura.identity.formatDid
import app.jalvenex.aura.identity.signSubstrate
import app.jalvenex.aura.vault.AuraSettings
import app.jalvenex.aura.vault.VaultSecrets
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.abi.datatypes.generated.Uint8
import org.web3j.utils.Numeric

/**
 * Secrets and address are suppliers invoked on each call, so every action sees the vault's current
 * lock state rather than a snapshot.
 */
class ActionRunner(
    private val rpc: EthRpc,
    private var settings: AuraSettings,
    private val secrets: () -> VaultSecrets?,
    private val address: () -> String?,
) {

    /** Lee una anchor e incluye el timestamp on-chain de su bloque. */
    private fun readAnchor(hash: String): JSONObject {
        // A missing transaction returns only found=false, without fetching the receipt or block.
        val tx = rpc.getTransaction(hash) ?: return JSONObject().put("found", false)
        val receipt = rpc.getReceipt(hash)
        // ok is true only for status exactly "0x1", so a missing receipt reads as not ok.
        val ok = receipt?.optString("status") == "0x1"
        val blockNumber = hexLong(receipt?.optString("blockNumber").orEmpty())
        // chainAt stays in the block's own timestamp units, unlike incomingSince, which multiplies
        // by 1000. It is 0 when there is no block number.
        val chainAt = if (blockNumber > 0) {
            rpc.getBlock(blockNumber)?.optString("timestamp")?.let { hexLong(it) } ?: 0L
        } else 0L
        val input = tx.optString("input")
        // Calldata is decoded as UTF-8 text, and becomes an empty string if the hex cannot be
        // parsed.
        val text = runCatching { String(Numeric.hexStringToByteArray(input), Charsets.UTF_8) }.getOrDefault("")
        return JSONObject()
            .put("found", true)
            .put("ok", ok)
            .put("from", tx.optString("from"))
            .put("input", text)
            .put("block", blockNumber)
            .put("chainAt", chainAt)
    }

    private fun signExtrinsic(body: JSONObject): JSONObject {
        // Fails both when the vault is locked and when it holds no mnemonic.
        val mnemonic = requireSecrets().mnemonic ?: error("Mnemonic requerido")
        // Any scheme other than "ed25519", including none, signs with sr25519.
        val scheme = if (body.optString("scheme") == "ed25519") "ed25519" else "sr25519"
        val payload = Numeric.hexStringToByteArray(body.getString("payloadHex"))
        // ISO-8859-1 preserva 1:1 los bytes crudos del payload.
        val signature = signSubstrate(scheme, mnemonic, String(payload, Charsets.ISO_8859_1))
        return JSONObject().put("scheme", scheme).put("signature", signature)
    }

    private fun addresses(): JSONObject {
        val evm = requireAddress()
        // A locked vault reports hasMnemonic=false rather than failing. The evm lookup above can
        // still throw.
        val secrets = secrets.invoke()
        return JSONObject()
            .put("did", formatDid(settings.network, evm))
            .put("evm", evm)
            .put("hasMnemonic", secrets?.mnemonic != null)
            .put("network", settings.network)
            .put("rpcUrl", settings.rpcUrl)
    }

    private fun balance(): JSONObject {
        val wei = rpc.getBalance(requireAddress())
        // A failed block-number call becomes 0, while a failed balance call propagates.
        val block = runCatching { rpc.blockNumber() }.getOrDefault(0L)
        return JSONObject()
            .put("wei", wei.toString())
            .put("formatted", formatWei(wei))
            .put("network", settings.network)
            .put("block", block)
    }

    /**
     * Escanea los últimos 48 bloques (sin bajar de `fromBlock`) buscando
     * transferencias nativas entrantes a la cuenta desde otra dirección.
     * `head` es el último bloque escaneado.
     */
    private fun incomingSince(fromBlock: Long): JSONObject {
        val me = requireAddress()
        val head = rpc.blockNumber()
        val span = 48L
        // Example: with head 1000 and fromBlock 900, start is 952. With fromBlock 990, start is
        // 990. With head 20, start is max(fromBlock, -28), floored at 0. The loop includes head.
        val start = maxOf(fromBlock, head - span).coerceAtLeast(0L)
        val rows = JSONArray()
        var n = start
        while (n <= head) {
            // A block that fails to load is skipped silently.
            val block = runCatching { rpc.getBlock(n) }.getOrNull()
            val list = block?.optJSONArray("transactions")
            if (list != null) {
                for (i in 0 until list.length()) {
                    // Only full transaction objects are read. Entries that are plain hash strings
                    // give null and are skipped.
                    val tx = list.optJSONObject(i) ?: continue
                    if (!tx.optString("to").equals(me, ignoreCase = true)) continue
                    val wei = hexWei(tx.optString("value", "0x0"))
                    if (wei.signum() <= 0) continue
                    val from = tx.optString("from")
                    if (from.equals(me, ignoreCase = true)) continue
                    // The block timestamp is converted to milliseconds, or 0 if it cannot be
                    // parsed.
                    val at = block?.optString("timestamp")?.let { runCatching { Numeric.toBigInt(it).toLong() * 1000L }.getOrDefault(0L) } ?: 0L
                    rows.put(
                        JSONObject()
                            .put("hash", tx.optString("hash"))
                            .put("from", from)
                            .put("wei", wei.toString())
                            .put("formatted", formatWei(wei))
                            .put("block", n)
                            .put("at", at),
                    )
                }
            }
            n++
        }
        return JSONObject().put("head", head).put("rows", rows)
    }

    /**
     * A blank value or unparseable hex yields zero, so the transaction is dropped by the signum
     * check. For example, "0x0a" gives 10.
     */
    private fun hexWei(hex: String): BigInteger =
        runCatching { BigInteger(hex.trim().removePrefix("0x").ifBlank { "0" }, 16) }.getOrDefault(BigInteger.ZERO)

    private fun ping(): JSONObject {
        val chain = rpc.chainId()
        return JSONObject()
            .put("ok", true)
            .put("chainId", chain)
            .put("didRegistry", settings.addresses.didRegistry)
    }

    private fun send(to: String, data: String, value: BigInteger = BigInteger.ZERO): String {
        val secrets = requireSecrets()
        // Cadena de la red activa; si no está mapeada se consulta al RPC.
        val chainId = CHAIN_ID[settings.network] ?: rpc.chainId()
        return sendContract(rpc, secrets.privateKey, chainId, to, data, value)
    }

    /**
     * Firma y envía una transacción genérica y devuelve su hash, el bloque y el
     * costo (`feeWei`) leídos del recibo.
     */
    private fun sendNoted(body: JSONObject): JSONObject {
        // data defaults to "0x" and value to "0", so a body with only "to" sends an empty call.
        val tx = send(body.getString("to"), body.optString("data", "0x"), weiOf(body.optString("value", "0")))
        // No abortar si el recibo no está disponible aún: la transacción ya se
        // emitió y el hash se devuelve igual.
        val receipt = runCatching { rpc.getReceipt(tx) }.getOrNull()
        val block = hexLong(receipt?.optString("blockNumber").orEmpty())
        val gasUsed = hexBig(receipt?.optString("gasUsed").orEmpty())
        // effectiveGasPrice is preferred, and the legacy gasPrice field is used only when it is
        // blank.
        val gasPrice = hexBig(receipt?.optString("effectiveGasPrice").orEmpty().ifBlank {
            receipt?.optString("gasPrice").orEmpty()
        })
        // Example: gasUsed 0x5208 (21000) times gasPrice 0x3b9aca00 (1000000000) gives
        // "21000000000000". If either is absent, feeWei is an empty string.
        val feeWei = if (gasUsed != null && gasPrice != null) gasUsed.multiply(gasPrice).toString() else ""
        return JSONObject().put("txHash", tx).put("block", block).put("feeWei", feeWei)
    }

    /**
     * Blank, bare "0x" or unparseable input all give 0, so callers cannot tell a missing value
     * from zero.
     */
    private fun hexLong(hex: String): Long {
        val clean = hex.trim()
        if (clean.isBlank() || clean == "0x") return 0L
        return runCatching { Numeric.toBigInt(clean).toLong() }.getOrDefault(0L)
    }

    /**
     * Unlike hexLong, this returns null for missing input, which lets sendNoted leave feeWei empty
     * instead of reporting 0.
     */
    private fun hexBig(hex: String): BigInteger? {
        val clean = hex.trim()
        if (clean.isBlank() || clean == "0x") return null
        return runCatching { Numeric.toBigInt(clean) }.getOrNull()
    }

    private fun requireSecrets(): VaultSecrets = secrets() ?: error("Aura bloqueada")
    private fun requireAddress(): String = address() ?: addressFromPrivateKey(requireSecrets().privateKey)
    /**
     * Without a "token" field, the all-zero address is returned.
     */
    private fun token(body: JSONObject) =
        body.optString("token", "0x0000000000000000000000000000000000000000")
    private fun txResult(hash: String) = JSONObject().put("tx", hash)

    /**
     * Being a data class with a ByteArray field, its equals and hashCode compare cipher by
     * reference, not by content.
     */
    private data class BallotDraft(
        val board: String,
        val kind: String,
        val id: String,
        val ballotId: String,
        val cipher: ByteArray,
        val choices: List<Uint8>,
        val nullifier: String,
        val credHash: String,
        val secret: Boolean,
    )

    private data class BallotRead(
        val choice: String,
        val castAt: Long,
        val sealed: Boolean,
    )
}
