/*
 * Stores vote receipts as a JSON array in one file. Every read parses the whole file and every
 * write rewrites it.
 */
package app.jalvenex.aura

import java.io.File

import org.json.JSONArray

class ReceiptStore(private val file: File) {
    fun load(): List<VoteReceipt> {
        // A missing file reads as no receipts.
        if (!file.exists()) return emptyList()
        val arr = JSONArray(file.readText())
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            VoteReceipt(
                obj.optString("electionId"),
                obj.optString("title"),
                obj.optString("choice"),
                obj.optString("txHash"),
                obj.optLong("at"),
            )
        }
    }

    fun find(electionId: String): VoteReceipt? = load().firstOrNull { it.electionId.equals(electionId, ignoreCase = true) }

    fun add(item: VoteReceipt) {
        // The new receipt goes first, and any stored receipt whose election id matches in any
        // letter case is dropped.
        replace(listOf(item) + load().filterNot { it.electionId.equals(item.electionId, ignoreCase = true) })
    }

    fun replace(items: List<VoteReceipt>) {
        val arr = JSONArray()
        items.forEach { arr.put(receiptJson(it)) }
        // Creates missing parent folders so the first write can succeed.
        file.parentFile?.mkdirs()
        file.writeText(arr.toString())
    }
}
