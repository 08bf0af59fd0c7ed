/*
 * Keeps bookmarks in a JSON file. On first use, load writes and returns two defaults. toggle
 * reloads from disk, adds or removes by URL (samePage), and writes the whole list back each time.
 */
package app.jalvenex.aura

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Local favorite bookmarks stored as a JSON array in [file]. Seeded with two
 *  defaults when the file does not exist yet. */
class FavoriteStore(private val file: File) {

    /**
     * A missing title or url reads as an empty string, and entries with a blank url are dropped.
     */
    fun load(): List<Favorite> {
        if (!file.exists()) {
            val defaults = listOf(
                Favorite("Attest", "https://attest.example"),
                Favorite("Protocolo", "https://protocol.example/#/login"),
            )
            save(defaults)
            return defaults
        }
        val arr = JSONArray(file.readText())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Favorite(o.optString("title"), o.optString("url"))
        }.filter { it.url.isNotBlank() }
    }

    fun save(items: List<Favorite>) {
        val arr = JSONArray()
        items.forEach { arr.put(JSONObject().put("title", it.title).put("url", it.url)) }
        // Creates any missing parent directories so that the first write succeeds.
        file.parentFile?.mkdirs()
        file.writeText(arr.toString())
    }

    /** Adds `url` if absent, removes it if present. Returns the new list. */
    fun toggle(url: String, title: String): List<Favorite> {
        val items = load()
        // Matching is by samePage, the rule the browser marks a page saved by, so removal drops
        // every duplicate; on add, a blank title falls back to the URL.
        return if (items.any { it.url.samePage(url) }) {
            val without = items.filterNot { it.url.samePage(url) }
            save(without)
            without
        } else {
            val added = items + Favorite(title.ifBlank { url }, url)
            save(added)
            added
        }
    }
}
