/*
 * Wraps one Ethereum JSON-RPC endpoint. Each public query builds its params array and goes through
 * callValue, which retries and calls post for one blocking HTTP POST per attempt. Hex quantities
 * are parsed with Numeric.toBigInt, and object or array results come back as org.json values. Only
 * the url is kept as state, and every method blocks the caller on network I/O and retry sleeps.
 */
package app.jalvenex.aura.protocol

import org.json.JSONArray
import org.json.JSONObject
import org.web3j.utils.Numeric
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URI

/**
 * Cliente JSON-RPC mínimo.
 * Reintenta ante límites de tasa o saturación de la red: si no responde a la
 * primera, espera y vuelve a pedir.
 */
class EthRpc(val url: String) {

    fun chainId(): Long = Numeric.toBigInt(call("eth_chainId", JSONArray())).toLong()

    fun getBalance(address: String): BigInteger =
        Numeric.toBigInt(call("eth_getBalance", JSONArray().put(address).put("latest")))

    /**
     * Uses the "pending" tag so that transactions already sent but not yet mined count toward the
     * nonce.
     */
    fun getNonce(address: String): BigInteger =
        Numeric.toBigInt(call("eth_getTransactionCount", JSONArray().put(address).put("pending")))

    fun gasPrice(): BigInteger = Numeric.toBigInt(call("eth_gasPrice", JSONArray()))

    /** Gas estimado desde `from` para `data` dirigido a `to` (con `value` si es mayor que cero). */
    fun estimateGas(from: String, to: String, data: String, value: BigInteger): BigInteger {
        val txObj = JSONObject().put("from", from).put("to", to)
        // Data is left out when it is blank or just "0x", and value is sent only when positive, so
        // a plain transfer estimate sends neither field.
        if (data.isNotBlank() && data != "0x") txObj.put("data", data)
        if (value > BigInteger.ZERO) txObj.put("value", Numeric.toHexStringWithPrefix(value))
        return Numeric.toBigInt(call("eth_estimateGas", JSONArray().put(txObj)))
    }

    fun ethCall(to: String, data: String): String =
        call("eth_call", JSONArray().put(JSONObject().put("to", to).put("data", data)).put("latest"))

    fun sendRaw(raw: String): String =
        call("eth_sendRawTransaction", JSONArray().put(raw))

    fun getTransaction(hash: String): JSONObject? =
        callValue("eth_getTransactionByHash", JSONArray().put(hash)) as? JSONObject

    fun getReceipt(hash: String): JSONObject? =
        callValue("eth_getTransactionReceipt", JSONArray().put(hash)) as? JSONObject

    /**
     * Polls up to 20 times with 2-second pauses, about 40 seconds in all, and returns as soon as a
     * receipt appears; a null receipt means the transaction is not mined yet.
     */
    fun waitReceipt(hash: String): JSONObject {
        repeat(20) {
            getReceipt(hash)?.let { return it }
            Thread.sleep(2000)
        }
        throw IllegalStateException("La transacción no entró en un bloque")
    }

    fun blockNumber(): Long = Numeric.toBigInt(call("eth_blockNumber", JSONArray())).toLong()

    /** Bloque completo con sus transacciones. */
    fun getBlock(number: Long): JSONObject? =
        callValue(
            "eth_getBlockByNumber",
            JSONArray().put("0x" + number.toString(16)).put(true),
        ) as? JSONObject

    /**
     * Consulta eventos (`eth_getLogs`) de un contrato para unos `topics`
     * (mismo formato que el array `topics` de la especificación JSON-RPC).
     * `fromBlock`/`toBlock` son etiquetas (`"latest"`) o números hex (`"0x1B4"`).
     */
    fun getLogs(address: String, topics: JSONArray, fromBlock: String, toBlock: String): JSONArray {
        val filter = JSONObject()
            .put("address", address)
            .put("fromBlock", fromBlock)
            .put("toBlock", toBlock)
            .put("topics", topics)
        // A null or non-array result yields an empty array instead of null.
        return callValue("eth_getLogs", JSONArray().put(filter)) as? JSONArray ?: JSONArray()
    }

    /**
     * A null result becomes the string "0x"; any other result is converted with toString.
     */
    fun call(method: String, params: JSONArray): String =
        (callValue(method, params) ?: "0x").toString()

    /**
     * Llama al RPC y devuelve `result`, reintentando ante saturación/tasa con
     * espera creciente. Lanza si el RPC devuelve otro error o si la red no
     * responde tras varios intentos.
     */
    private fun callValue(method: String, params: JSONArray): Any? {
        var lastError = ""
        // Makes up to five attempts; before attempt n it sleeps 800·n ms, so the waits are 0.8,
        // 1.6, 2.4 and 3.2 seconds, 8 seconds at most.
        repeat(5) { attempt ->
            if (attempt > 0) Thread.sleep(800L * attempt)
            // A connection that fails or drops counts as an empty answer and is retried too.
            val (code, raw) = try { post(method, params) } catch (_: IOException) { 0 to "" }
            val body = raw.trim()
            // Keeps the first 160 characters of the latest body, which pick the final error
            // message after the loop.
            lastError = body.take(160)
            // An HTTP 429 status or a body starting with "Too" counts as rate limiting and moves
            // on to the next attempt.
            if (code == 429 || body.startsWith("Too", ignoreCase = true)) return@repeat
            // A body that is not a JSON object, including an empty one from a failed read, is also
            // retried.
            if (!body.startsWith("{")) return@repeat
            val json = JSONObject(body)
            if (json.has("error") && !json.isNull("error")) {
                val err = json.get("error").toString()
                // Errors that mention rate limits are retried; any other error object is thrown at
                // once with its text.
                if (err.contains("Too Many", true) || err.contains("rate", true)) return@repeat
                throw IllegalStateException(err)
            }
            // An explicit null result, as for an unknown hash, returns null instead of throwing.
            return if (json.isNull("result")) null else json.get("result")
        }
        if (lastError.startsWith("Too", ignoreCase = true) || lastError.contains("Too Many", true)) {
            throw IllegalStateException("La red de prueba está saturada. Espera un momento y vuelve a intentar.")
        }
        throw IllegalStateException("La red no contestó. Espera un momento y vuelve a intentar.")
    }

    private fun post(method: String, params: JSONArray): Pair<Int, String> {
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)
        val conn = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 40000
            doOutput = true
            setRequestProperty("content-type", "application/json")
            setRequestProperty("user-agent", "jalvenex")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        // Non-2xx responses are read from the error stream so that a 429 body can still be
        // inspected; a missing stream gives an empty string.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.readText()
        return code to (text ?: "")
    }
}
