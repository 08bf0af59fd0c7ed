/*
 * The ticket layer: shows, passes and follows read from the ticket contract at BOLETOS, the
 * boletos-*.json cache that rearmarAvisosGuardados reads at boot, the presentation token that
 * AcercarBoleto shows and the door's check (revisarPresentacion, admitData). A token is signed for a
 * deadline on a BOLETO_VENTANA grid, so it changes as time goes and the door finds its deadline by
 * trying the two grid points still ahead.
 */
package app.jalvenex.aura

import android.content.Context
import app.jalvenex.aura.identity.personalSignHex
import app.jalvenex.aura.identity.personalSignedBy
import app.jalvenex.aura.protocol.EthRpc
import app.jalvenex.aura.protocol.address
import app.jalvenex.aura.protocol.encode
import app.jalvenex.aura.protocol.readAddress
import app.jalvenex.aura.protocol.readAddressArray
import app.jalvenex.aura.protocol.readWord
import app.jalvenex.aura.protocol.u256
import java.io.File
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Bool
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Hash
import org.web3j.utils.Numeric

/** The ticket contract (stubs/chain/contracts/Boletos.sol on the local chain). */
const val BOLETOS = "0x75B3f1D60AC85d735E2F562c5b17888BE25D130c"

/** Seconds between two deadlines of the presentation token. */
const val BOLETO_VENTANA = 300L

/** One of my passes with its show. */
data class Boleto(
    val passId: Long,
    val eventId: Long,
    val title: String,
    val venue: String,
    val whenLabel: String,
    val closesAt: Long,
    val finalized: Boolean,
    val cancelled: Boolean,
    val organizer: String = "",
    val entro: Boolean = false,
)

private fun ids(raw: String): List<Long> = (0 until readWord(raw, 1).toInt()).map { readWord(raw, 2 + it).toLong() }

/** A show as (organizer, card), or null if it does not exist. */
private fun funcion(rpc: EthRpc, id: Long): Pair<String, ShowCard>? {
    val s = TypeReference.create(Utf8String::class.java)
    val n = TypeReference.create(Uint256::class.java)
    val b = TypeReference.create(Bool::class.java)
    val f = Function("funcion", listOf(u256(BigInteger.valueOf(id))),
        listOf(TypeReference.create(Address::class.java), s, s, s, n, n, n, n, n, b, b, n, s))
    val o = FunctionReturnDecoder.decode(rpc.ethCall(BOLETOS, FunctionEncoder.encode(f)), f.outputParameters).map { it.value }
    if (o.size < 13 || BigInteger(Numeric.cleanHexPrefix(o[0] as String), 16).signum() == 0) return null
    fun num(i: Int) = (o[i] as BigInteger).toLong()
    return o[0] as String to ShowCard(o[1] as String, o[2] as String, o[3] as String, num(4).toInt(), o[5] as BigInteger,
        num(7), num(8).toInt(), o[9] as Boolean, o[10] as Boolean, num(11).toInt(), num(6), id, safetyNote = o[12] as String)
}

private fun pase(rpc: EthRpc, passId: Long): String = rpc.ethCall(BOLETOS, encode("passes", listOf(u256(BigInteger.valueOf(passId)))))

/** My passes (passesOf), each with its show; status 2 is a pass the door already admitted. */
fun loadBoletos(rpc: EthRpc, me: String): List<Boleto> =
    ids(rpc.ethCall(BOLETOS, encode("passesOf", listOf(address(me))))).mapNotNull { passId ->
        val p = pase(rpc, passId)
        val (organizer, s) = funcion(rpc, readWord(p, 0).toLong()) ?: return@mapNotNull null
        Boleto(passId, s.eventId, s.title, s.venue, s.whenLabel, s.closesAt, s.finalized, s.cancelled, organizer, readWord(p, 3).toInt() == 2)
    }

/** Every show announced on the ticket contract. */
fun loadAnunciados(rpc: EthRpc): List<ShowCard> =
    (1..readWord(rpc.ethCall(BOLETOS, encode("showCount", emptyList())), 0).toLong()).mapNotNull { funcion(rpc, it)?.second }

/** The cache of my passes that [readCachedBoletos] reads: boletos-<address>.json in filesDir. */
fun boletosFile(context: Context, me: String): File = File(context.filesDir, "boletos-${me.lowercase()}.json")

fun writeCachedBoletos(file: File, rows: List<Boleto>) {
    val arr = JSONArray()
    rows.forEach { b ->
        arr.put(JSONObject().put("passId", b.passId).put("eventId", b.eventId).put("title", b.title).put("venue", b.venue)
            .put("whenLabel", b.whenLabel).put("closesAt", b.closesAt).put("finalized", b.finalized)
            .put("cancelled", b.cancelled).put("organizer", b.organizer).put("entro", b.entro))
    }
    file.parentFile?.mkdirs()
    file.writeText(arr.toString())
}

fun readCachedBoletos(file: File): List<Boleto> {
    if (!file.exists()) return emptyList()
    return runCatching {
        val arr = JSONArray(file.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Boleto(o.getLong("passId"), o.getLong("eventId"), o.optString("title"), o.optString("venue"), o.optString("whenLabel"),
                o.optLong("closesAt"), o.optBoolean("finalized"), o.optBoolean("cancelled"), o.optString("organizer"), o.optBoolean("entro"))
        }
    }.getOrDefault(emptyList())
}

/** The organizers of my passes' shows and the ones I follow on the contract; names are their shows among mine. */
fun cargarOrganizadores(rpc: EthRpc, me: String, snapshot: List<Boleto>): List<OrganizadorAviso> {
    val seguidos = readAddressArray(rpc.ethCall(BOLETOS, encode("seguidos", listOf(address(me)))))
    return (snapshot.map { it.organizer }.filter { it.isNotBlank() } + seguidos).distinctBy { it.lowercase() }.map { org ->
        OrganizadorAviso(org, snapshot.filter { it.organizer.equals(org, true) }.map { it.title }.distinct().joinToString(", "),
            seguidos.any { it.equals(org, true) })
    }
}

/** The followed shows of one organizer that readAvisos reads: avisos-boletos-<address>.json. */
fun avisosFile(context: Context, organizer: String): File = File(context.filesDir, "avisos-boletos-${organizer.lowercase()}.json")

/**
 * Reads the open shows of the followed [organizers], saves them for the reminders and posts each
 * one not announced before ("anunciados" in cigo-avisos) once.
 */
fun leerAnuncios(context: Context, rpcUrl: String, organizers: List<String>): List<AvisoShow> {
    val rpc = EthRpc(rpcUrl)
    val now = System.currentTimeMillis() / 1000
    val prefs = context.getSharedPreferences("cigo-avisos", Context.MODE_PRIVATE)
    var vistos = prefs.getStringSet("anunciados", emptySet()) ?: emptySet()
    val out = organizers.flatMap { org ->
        val shows = ids(rpc.ethCall(BOLETOS, encode("funcionesDe", listOf(address(org))))).mapNotNull { funcion(rpc, it)?.second }
            .filter { !it.cancelled && !it.finalized && it.closesAt > now }
            .map { AvisoShow(it.eventId, it.title, it.venue, it.closesAt, it.whenLabel) }
        writeAvisos(avisosFile(context, org), shows)
        shows
    }
    out.filter { "${it.eventId}" !in vistos }.forEach { s ->
        publicarAnuncio(context, "Nueva función", listOf(s.title, s.venue, s.whenLabel).filter { it.isNotBlank() }.joinToString(" · "))
        vistos = vistos + "${s.eventId}"
    }
    prefs.edit().putStringSet("anunciados", vistos).apply()
    return out
}

/** What the holder signs: keccak256(contract, passId, deadline), as the contract's admitir rebuilds it. */
private fun boletoDigest(passId: Long, deadline: Long): ByteArray =
    Hash.sha3(Numeric.hexStringToByteArray(BOLETOS) + Numeric.toBytesPadded(BigInteger.valueOf(passId), 32) +
        Numeric.toBytesPadded(BigInteger.valueOf(deadline), 32))

/** The deadline a token made at [now] carries: at least one window ahead. */
private fun plazo(now: Long): Long = (now / BOLETO_VENTANA + 2) * BOLETO_VENTANA

/** The token AcercarBoleto shows: cigo:boleto:<eventId>.<passId>.<signature>, as parsePresentacion reads it. */
fun tokenBoleto(privateKey: String, b: Boleto, now: Long = System.currentTimeMillis() / 1000): String {
    val signature = personalSignHex(privateKey, Numeric.toHexString(boletoDigest(b.passId, plazo(now))))
    return "cigo:boleto:${b.eventId}.${b.passId}.${signature.removePrefix("0x")}"
}

/** The door's check of a presented token for the door [me] (the show's organizer). */
fun revisarPresentacion(rpc: EthRpc, me: String, raw: String): PuertaLista {
    val pres = parsePresentacion(raw) ?: return PuertaLista(false, "Ese boleto no se pudo leer.")
    val p = pase(rpc, pres.passId)
    val status = readWord(p, 3).toInt()
    val (organizer, s) = (if (status == 0 || readWord(p, 0).toLong() != pres.eventId) null else funcion(rpc, pres.eventId))
        ?: return PuertaLista(false, "Ese boleto no existe.")
    val base = PuertaLista(false, "", pres.passId, title = s.title, venue = s.venue, whenLabel = s.whenLabel)
    if (!organizer.equals(me, true)) return base.copy(note = "Este boleto es de otra función.")
    if (s.cancelled) return base.copy(note = "La función se canceló.")
    if (status == 2) return base.copy(note = "Este boleto ya entró.", yaEntro = true)
    val holder = readAddress(p.removePrefix("0x").substring(64, 128))
    val now = System.currentTimeMillis() / 1000
    val deadline = listOf(plazo(now), plazo(now) - BOLETO_VENTANA)
        .firstOrNull { personalSignedBy(boletoDigest(pres.passId, it), pres.signature, holder) }
        ?: return base.copy(note = "La firma del boleto no es válida o ya venció.")
    return base.copy(ok = true, deadline = deadline, signature = pres.signature)
}

/** Calldata of the contract's admitir(passId, deadline, signature). */
fun admitData(passId: Long, deadline: Long, signature: String): String =
    encode("admitir", listOf(u256(BigInteger.valueOf(passId)), u256(BigInteger.valueOf(deadline)), DynamicBytes(Numeric.hexStringToByteArray(signature))))

/** The door's note when the admit send fails with [error]. */
fun ticketNote(error: String): String = "No se marcó la entrada: $error"
