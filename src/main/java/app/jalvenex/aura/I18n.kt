/*
 * Looks up display strings by key in a JSON asset chosen by the device language. The table is
 * loaded on first use and kept, and {name} placeholders are then substituted from params.
 */
package app.jalvenex.aura

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

object I18n {
    private var table: JSONObject? = null
    fun t(context: Context, key: String, params: Map<String, String> = emptyMap()): String {
        if (table == null) table = load(context)
        // A missing key falls back to the key itself, so untranslated text shows the key instead
        // of failing.
        var s = table!!.optString(key, key)
        for ((k, v) in params) s = s.replace("{$k}", v)
        return s
    }
    private fun load(context: Context): JSONObject {
        // Every language other than English uses the es table.
        val code = if (Locale.getDefault().language == "en") "en" else "es"
        val json = BufferedReader(InputStreamReader(context.assets.open("i18n/$code.json"), Charsets.UTF_8)).use { it.readText() }
        return JSONObject(json)
    }
}
