/*
 * Runs "civic.read" for one open call off the main thread and reports the outcome on the UI
 * thread.
 */
package app.jalvenex.aura

import kotlin.concurrent.thread
import org.json.JSONObject

fun readCivicItem(
    activity: MainActivity,
    item: OpenCall,
    onLoaded: (JSONObject) -> Unit,
    onFail: (String) -> Unit
) {
    thread {
        val res = runCatching {
            activity.runAction(
                "civic.read",
                JSONObject()
                    .put("id", item.id)
                    .put("board", item.board)
                    .put("contract", item.contract)
            )
        }
        activity.runOnUiThread {
            // A failure passes its message to onFail, or its class name when the message is null.
            res.fold(onLoaded) { onFail(it.message ?: it.javaClass.simpleName) }
        }
    }
}
