package app.jalvenex.aura

import java.io.File
import org.json.JSONArray

/**
 * Persistencia de las piezas guardadas en un único fichero JSON.
 */
class PieceStore(private val file: File) {

    fun load(): List<SavedPiece> {
        if (!file.exists()) return emptyList()
        val arr = JSONArray(file.readText())
        val piezas = (0 until arr.length()).map { pieceOf(arr.getJSONObject(it)) }
        // Descarta en silencio las piezas incompletas: NIP de 6 caracteres,
        // llave y dirección no vacías.
        return piezas.filter { it.pin.length == 6 && it.llave.isNotBlank() && it.direccion.isNotBlank() }
    }

    fun save(items: List<SavedPiece>) {
        val arr = JSONArray()
        items.forEach { arr.put(pieceJson(it)) }
        file.parentFile?.mkdirs()
        file.writeText(arr.toString())
    }
}
