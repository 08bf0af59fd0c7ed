/*
 * Validates a presented entry, records the outcome in shared state, and sends admission data only
 * when the entry passes.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState
import app.jalvenex.aura.protocol.EthRpc
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Revisa en IO la entrada presentada. Si se puede marcar, envía una transacción de cero ETH
 * con los datos de admisión. Si no, avisa por qué está mal.
 */
internal suspend fun ejecutarPuerta(
    onSend: (String, BigInteger, String, (String) -> Unit, (String) -> Unit) -> Unit,
    rpcUrl: String,
    me: String,
    raw: String,
    resultado: MutableState<PuertaLista?>,
    note: MutableState<String?>,
    phase: MutableState<String>,
) {
    // The RPC-backed check runs on Dispatchers.IO, and the caller resumes with its result.
    val lista = withContext(Dispatchers.IO) { revisarPresentacion(EthRpc(rpcUrl), me, raw) }
    resultado.value = lista
    // A failed check shows its note and returns to idle without sending anything.
    if (!lista.ok) { note.value = lista.note; phase.value = "idle"; return }
    note.value = "Marcando la entrada de ${lista.title}…"
    val s = admitData(lista.passId, lista.deadline, lista.signature)
    // The first callback shows ticketNote's text and returns to idle, while the second clears the
    // note and sets the phase to done.
    onSend(
        s, BigInteger.ZERO, "Marcar entrada",
        { error -> note.value = ticketNote(error); phase.value = "idle" },
        { _ -> note.value = ""; phase.value = "done" },
    )
}
