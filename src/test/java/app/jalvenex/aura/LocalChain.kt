package app.jalvenex.aura

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local chain stand-in (stubs/chain), started once per test JVM on first use and stopped when
 * the JVM exits. [sync] is the settings.sync payload that points a wallet at it.
 */
object LocalChain {
    private val dir = File(System.getProperty("aura.chain") ?: "stubs/chain")

    val sync: JSONObject by lazy {
        val start = ProcessBuilder("node", "chain.js", "start").directory(dir)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val out = start.inputStream.bufferedReader().readText()
        check(start.waitFor() == 0) { "the local chain did not start" }
        Runtime.getRuntime().addShutdownHook(Thread {
            ProcessBuilder("node", "chain.js", "stop").directory(dir).start().waitFor()
        })
        JSONObject(out.trim())
    }

    /** Extra addresses of the deployment (boards, desk, key seat, sponsor). */
    val deployment: JSONObject by lazy { sync; JSONObject(File(dir, "build/chain.json").readText()) }

    fun rpc(method: String, vararg params: Any): Any? {
        val conn = URI.create(sync.getString("rpcUrl")).toURL().openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("content-type", "application/json")
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", JSONArray(params.toList()))
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val reply = JSONObject(conn.inputStream.bufferedReader().readText())
        check(!reply.has("error")) { reply.get("error").toString() }
        return reply.opt("result")
    }

    /** Gives [address] a million ETH. */
    fun fund(address: String) {
        rpc("hardhat_setBalance", address, "0xd3c21bcecceda1000000")
    }
}
