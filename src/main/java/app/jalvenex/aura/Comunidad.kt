/*
 * Turns a JSON payload describing DisCO node memberships into card records and shows each one as a
 * Compose card. ComunidadScreen parses the raw string on every composition. It shows an optional
 * note, and an empty-state message in one narrow case. It then draws a card per node with its
 * name, member count, shortened address and three point scores.
 */
package app.jalvenex.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Color primario para los nombres de nodo y las etiquetas de puntos. */
private val NodeInk = CiGo.primary

/** Parsea el JSON `{ nodes: [...] }`; ausente o malformado significa sin nodos. */
internal fun parseDiscoNodes(raw: String): List<DiscoNodeCard> {
    // Any parse failure, including an empty or non-JSON string, yields an empty list instead of
    // throwing.
    val obj = try { JSONObject(raw) } catch (e: Exception) { return emptyList() }
    // A missing or non-array "nodes" key becomes an empty array, so the loop runs zero times.
    val arr = obj.optJSONArray("nodes") ?: JSONArray()
    val out = mutableListOf<DiscoNodeCard>()
    for (i in 0 until arr.length()) {
        // Entries that are not objects are skipped, so the result can be shorter than the array.
        val n = arr.optJSONObject(i) ?: continue
        // Counts and points stay strings, with missing ones defaulting to "0". A blank name
        // becomes "DisCO" and a missing governance flag reads as false.
        out.add(
            DiscoNodeCard(
                name = n.optString("name").ifBlank { "DisCO" },
                address = n.optString("address"),
                members = n.optString("memberCount", "0"),
                love = n.optString("love", "0"),
                care = n.optString("care", "0"),
                livelihood = n.optString("livelihood", "0"),
                governance = n.optBoolean("governance"),
            )
        )
    }
    return out
}

/** La sección Comunidad: trae "disco.mine" fuera del hilo principal; un fallo queda como nota. */
@Composable
fun ComunidadSection(activity: MainActivity) {
    val raw = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("Buscando tus nodos…") }
    LaunchedEffect(activity.homeTick) {
        thread {
            val result = runCatching { activity.runAction("disco.mine").toString() }
            activity.runOnUiThread {
                raw.value = result.getOrDefault("")
                note.value = result.exceptionOrNull()?.let(::humanError).orEmpty()
            }
        }
    }
    Text("Comunidad", style = MaterialTheme.typography.headlineSmall)
    ComunidadScreen(raw.value, note.value)
}

/**
 * Comunidad: ver en qué DisCOs eres miembro.
 */
@Composable
fun ComunidadScreen(raw: String, note: String) {
    val nodes = parseDiscoNodes(raw)
    Text(
        "Nodos DisCO en los que esta identidad es miembro. Love, Care y Vida son los puntos del periodo en el protocolo.",
    )
    if (note.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(note)
    }
    // The empty state appears only for object-like input with no nodes and no note. For example,
    // raw "{}" with note "" shows it, while raw "" shows nothing.
    if (raw.startsWith("{") && nodes.isEmpty() && note.isEmpty()) {
        Spacer(Modifier.height(12.dp))
        Text("Todavía no perteneces a un nodo. Cuando un DisCO te añada, aparece aquí.")
    }
    for (node in nodes) {
        Spacer(Modifier.height(12.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = CiGo.surface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    node.name,
                    style = MaterialTheme.typography.titleLarge,
                    color = NodeInk,
                    fontWeight = FontWeight.Bold,
                )
                // Only the exact string "1" drops the plural, so "0" renders as "0 miembros".
                Text("${node.members} miembro" + (if (node.members == "1") "" else "s") +
                    (if (node.governance) " · gobernanza" else ""))
                Text(shortNode(node.address), color = CiGo.onSurfaceVariant)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Score("Love", node.love)
                    Score("Care", node.care)
                    Score("Vida", node.livelihood)
                }
            }
        }
    }
}

/**
 * Stacks a label over its value; the surrounding SpaceBetween row spreads the three scores across
 * the card width.
 */
@Composable
private fun Score(label: String, value: String) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(label, color = NodeInk, fontWeight = FontWeight.SemiBold)
        Text(value)
    }
}

private fun shortNode(address: String): String {
    val clean = address.removePrefix("0x")
    // For example, "0xabcdef1234567890" strips to 16 characters and becomes "0xabcdef…7890".
    // Addresses of 12 or fewer characters after stripping are returned as given. Longer addresses
    // without the prefix still gain a "0x".
    return if (clean.length > 12) "0x${clean.take(6)}…${clean.takeLast(4)}" else address
}
