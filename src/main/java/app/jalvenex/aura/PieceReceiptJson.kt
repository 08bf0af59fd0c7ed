/*
 * Converts saved pieces and vote receipts to and from JSON objects, with each writer and reader
 * pair sharing the same key names. Reads use optString and optLong, so a missing key yields an
 * empty string or 0 instead of throwing.
 */
package app.jalvenex.aura

import org.json.JSONObject

/**
 * Keys must stay identical to those read in pieceOf, or stored pieces lose those fields on load.
 */
fun pieceJson(item: SavedPiece): JSONObject = JSONObject()
    .put("pin", item.pin).put("codigo", item.codigo).put("asiento", item.asiento)
    .put("nombre", item.nombre).put("direccion", item.direccion).put("llave", item.llave)
    .put("savedAt", item.savedAt).put("electionId", item.electionId)
    .put("title", item.title).put("board", item.board)

/**
 * A missing "pin" becomes "", which PieceStore.load then drops because it keeps only six-character
 * pins.
 */
fun pieceOf(o: JSONObject) = SavedPiece(
    pin = o.optString("pin"), codigo = o.optString("codigo"),
    asiento = o.optString("asiento"), nombre = o.optString("nombre"),
    direccion = o.optString("direccion"), llave = o.optString("llave"),
    savedAt = o.optLong("savedAt"), electionId = o.optString("electionId"),
    title = o.optString("title"), board = o.optString("board")
)

fun receiptJson(item: VoteReceipt): JSONObject = JSONObject()
    .put("electionId", item.electionId).put("title", item.title)
    .put("choice", item.choice).put("txHash", item.txHash).put("at", item.at)

/**
 * A receipt written without "at" reads back with at = 0.
 */
fun receiptOf(o: JSONObject) = VoteReceipt(
    electionId = o.optString("electionId"), title = o.optString("title"),
    choice = o.optString("choice"), txHash = o.optString("txHash"), at = o.optLong("at")
)
