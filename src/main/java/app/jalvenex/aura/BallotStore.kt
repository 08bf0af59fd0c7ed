/*
 * Persists saved ballots as one JSON array file. load parses every entry, add puts a ballot at the
 * front after removing any entry with the same id, and replace rewrites the whole file.
 */
package app.jalvenex.aura

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class BallotStore(private val file: File) {
  fun load(): List<SavedBallot> {
    if (!file.exists()) return emptyList()
    val array = JSONArray(file.readText())
    return List(array.length()) { index ->
      val item = array.getJSONObject(index)
      SavedBallot(
        title = item.optString("title"),
        id = item.optString("id"),
        board = item.optString("board"),
        txHash = item.optString("txHash"),
        savedAt = item.optLong("savedAt"),
      )
    }
  }

  fun add(item: SavedBallot) {
    // add reads the current file first, so ids stay unique and the newest entry is always first.
    replace(listOf(item) + load().filterNot { it.id == item.id })
  }

  fun replace(items: List<SavedBallot>) {
    val array = JSONArray()
    items.forEach { item ->
      array.put(JSONObject()
        .put("title", item.title)
        .put("id", item.id)
        .put("board", item.board)
        .put("txHash", item.txHash)
        .put("savedAt", item.savedAt))
    }
    file.parentFile?.mkdirs()
    file.writeText(array.toString())
  }
}
