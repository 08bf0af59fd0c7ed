/*
 * Fetches incoming wallet transfers from block 0 on a background thread, saves each one with a
 * hash as a "recibo" move, then reloads every saved move. It publishes that list on the UI thread,
 * clears buscando and bumps moveTick.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

fun loadIncomingMovimientos(
    file: File,
    activity: MainActivity,
    rows: MutableState<List<Movimiento>>,
    buscando: MutableState<Boolean>
) {
    thread {
        // If the action throws, the result is null. No rows are saved, but the reload and publish
        // below still run.
        runCatching {
            val payload = JSONObject().put("fromBlock", 0)
            activity.runAction("wallet.incoming", payload)
        }.getOrNull()?.optJSONArray("rows")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                val h = r.optString("hash")
                // Rows with a blank or missing hash are skipped. A missing or non-positive "at"
                // becomes the current time.
                if (h.isBlank()) continue
                saveMove(
                    file,
                    Movimiento(
                        hash = h,
                        direction = "recibo",
                        who = r.optString("from"),
                        wei = r.optString("wei"),
                        formatted = r.optString("formatted"),
                        at = r.optLong("at").takeIf { it > 0 } ?: System.currentTimeMillis(),
                        block = r.optLong("block"),
                        feeWei = ""
                    )
                )
            }
        }
        // Reading back the file merges this batch with moves saved earlier.
        val merged = loadMoves(file)
        activity.runOnUiThread {
            rows.value = merged
            buscando.value = false
            activity.moveTick += 1
        }
    }
}
