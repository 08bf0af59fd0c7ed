/*
 * Reads one election's public record from a contract through read-only `rpc.ethCall` requests and
 * builds a flat JSON summary for the caller. It also turns the command's options and seat names
 * into lists and decodes ABI return data by hand. `readElection` drives the flow: it reads the
 * registry words, then either walks the ballots (`tallyBallots` → `choiceOfBallot` → `ballotHead`)
 * or, for a convocation, reads per-option counts and the captured outcome. It also fetches the
 * sealing key and the linked call text. The only shared state is `rpc`, and every helper returns
 * fresh values.
 */
package app.jalvenex.aura.protocol

import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.abi.datatypes.generated.Uint8
import org.web3j.crypto.Hash
import org.web3j.utils.Numeric

// This file holds one section of the ActionRunner class. It covers reading an election's
// state and tallies from the chain, parsing ballot and option data, and decoding hex payloads.
// Members used here but declared in other sections of the class:
//   private fun isConvocation(board: String): Boolean
//   private fun voteGate(id: String, board: String, at: String = ""): VoteGate
//   private fun publishedResult(detail: String): Pair<Int, Int>?
//   private fun placed(payload: JSONObject): String
//   private fun sponsorOf(board: String, id: String): String
//   private fun voteNullifier(address: String, electionId: String): String
//   private fun requireAddress(): String
//   private class BallotRead
//   private class VoteGate
class ActionRunner(private val rpc: EthRpc) {
    // ══════════ LEER ELECCIÓN · registro, etapa, tally ══════════

    /** Lee el registro público de la elección: existencia, etapa, plazos, boletas, conteos y llave. Solo lectura. */
    private fun readElection(cmd: JSONObject): JSONObject {
        val id = cmd.getString("id")
        val to = placed(cmd)
        val data = encode("elections", listOf(bytes32(id)))
        val reg = rpc.ethCall(to, data)
        // Registry words are read by index: 1 family, 2 stage, 4 and 5 open and close times, 6 the
        // intended key hash, 3 the authority, and 7 or 9 the existence flag.
        val family = readWord(reg, 1).toInt()
        val stage = readWord(reg, 2).toInt()
        val opensAt = readWord(reg, 4).toLong()
        val closesAt = readWord(reg, 5).toLong()
        // el tablero declarado en `board` decide cómo se lee el registro
        val board = cmd.optString("board")
        val convocation = isConvocation(board)
        // The existence flag sits in a different word depending on the board kind: word 9 for a
        // convocation and word 7 otherwise.
        val exists = readWord(reg, if (convocation) 9 else 7) != BigInteger.ZERO
        val ballots = rpc.ethCall(to, encode("ballotCount", listOf(bytes32(id)))).readUint().toLong()
        // The voter's nullifier serves two purposes: it asks the contract whether this voter
        // already voted, and `tallyBallots` uses it to find the voter's own ballot.
        val nullifier = voteNullifier(requireAddress(), id)
        val voted = readBool(
            rpc.ethCall(to, encode("nullifierUsed", listOf(bytes32(id), bytes32(nullifier))))
        )
        // en una convocatoria no se recorren las boletas; sus conteos salen de `votesFor`
        val tally = if (convocation) JSONObject() else tallyBallots(to, id, ballots, nullifier)
        // VOTO SECRETO: la llave pública publicada solo vale si su keccak coincide con el hash del registro
        val intendedHash = readWord(reg, 6)
        val ceremonyIntended = intendedHash != BigInteger.ZERO
        val key = if (convocation) publishedKey(to, id) else ceremonyKey(to)
        // A key counts as ready only when a hash was registered, a key was actually returned and
        // its Keccak-256 matches that hash. `BigInteger(1, …)` reads the digest as unsigned so it
        // can equal the word value; a failed key fetch yields an empty array, which makes this
        // false.
        val sealReady = ceremonyIntended && key.isNotEmpty()
                && BigInteger(1, Hash.sha3(key)) == intendedHash

        // VOTACIÓN MULTIOPCIÓN: opciones y conteos PÚBLICOS de la convocatoria.
        val opciones: List<String> = if (convocation) {
            readTexts(rpc.ethCall(to, encode("optionsOf", listOf(bytes32(id)))))
        } else emptyList()
        val conteo: List<Long> = if (convocation) {
            // Each option needs its own call, with the index sent as a `Uint8`, so `conteo[i]`
            // lines up with `opciones[i]`.
            opciones.indices.map { ix ->
                rpc.ethCall(
                    to,
                    encode("votesFor", listOf(bytes32(id), Uint8(ix.toLong())))
                ).readUint().toLong()
            }
        } else emptyList()
        // RESULTADO CAPTURADO (`outcome`): palabra 0 ≠ 0 ⇒ hay resultado; palabra 1 = empate; palabra 2 = ganadora
        val outcome = if (convocation) rpc.ethCall(to, encode("outcome", listOf(bytes32(id)))) else ""
        // Only a convocation reads `outcome`; otherwise `outcome` is empty and `decided` stays
        // false, so `empate` is false and `ganadora` is -1.
        val decided = convocation && readWord(outcome, 0) != BigInteger.ZERO

        val now = System.currentTimeMillis() / 1000
        // A bound of zero or less means that side is open. For example, with opensAt 0, closesAt
        // 100 and now 50, the election is in period; with now 150 it is not.
        val inPeriod = (opensAt <= 0 || now >= opensAt) && (closesAt <= 0 || now <= closesAt)
        // Stage numbers index this list. An out-of-range stage such as 7 is reported as the text
        // "7" through `getOrElse`.
        val stages = listOf("Preparación", "Credencial", "Votación", "Cómputo", "Archivo")
        // competencia del votante para ESTA elección, según el tablero al que pertenece
        val gate = voteGate(id, cmd.optString("board"), to)
        // la convocatoria ligada a la elección (título · detalle); vacía si no se emitió con ella
        val call = readCall(rpc.ethCall(to, encode("convocatoria", listOf(bytes32(id)))))
        // Each ABI word is 64 hex characters, so word n spans characters n·64 to (n+1)·64;
        // characters 192–256 are word 3. `reg` must therefore hold at least four words for the
        // substring to succeed.
        val out = JSONObject()
            .put("exists", exists)
            .put("family", family)
            .put("stage", stages.getOrElse(stage) { stage.toString() })
            .put("voting", stage == 2 && inPeriod)
            .put("opensAt", opensAt).put("closesAt", closesAt).put("inPeriod", inPeriod)
            .put("ballots", ballots)
            .put("voted", voted)
            .put("myChoice", tally.optString("myChoice"))
            .put("myCastAt", tally.optLong("myCastAt"))
            .put("nullifier", nullifier)
            .put("si", tally.optInt("si")).put("no", tally.optInt("no")).put("otros", tally.optInt("otros"))
            .put("cotejo", tally.optBoolean("cotejo"))
            // la autoridad es la dirección de la palabra 3 del registro
            .put("authority", readAddress("0x" + reg.removePrefix("0x").substring(192, 256)))
            .put("schemaKey", gate.schemaKey).put("place", gate.place).put("org", gate.org)
            .put("node", gate.node).put("eligible", gate.eligible).put("porque", gate.porque)
            .put("contract", to)
            .put("sponsor", if (convocation) sponsorOf(to, id) else "")
            .put("callTitle", call.first).put("callDetail", call.second)
            // resultado oficial publicado en el detalle de la convocatoria; -1 si no hay
            .put("resultSi", publishedResult(call.second)?.first ?: -1)
            .put("resultNo", publishedResult(call.second)?.second ?: -1)
            .put("secret", intendedHash != BigInteger.ZERO)
            .put("sealReady", sealReady)
            .put("publicKey", if (sealReady) Numeric.toHexString(key) else "")
            .put("sealed", tally.optInt("sealed"))
            // multiopción: nombres y conteos PÚBLICOS de cada opción (paralelos por índice)
            .put("opciones", JSONArray(opciones)).put("conteo", JSONArray(conteo))
            .put("empate", decided && readWord(outcome, 1) != BigInteger.ZERO)
            .put("ganadora", if (decided) readWord(outcome, 2).toInt() else -1)
        // `voting` needs both stage 2 and the time window. Tally fields default to 0 or empty for
        // a convocation, because its tally object is empty.
        return out
    }

    /** Las opciones de la boleta: el arreglo `opciones` del comando o, si no trae al menos dos,
     *  el bloque [[opciones]] … [[/opciones]] del detalle; como máximo 32. Si ninguno da dos ⇒ Sí/No. */
    private fun ballotOptions(cmd: JSONObject): List<String> {
        val fromField = mutableListOf<String>()
        // Blank entries are dropped before counting, so `["A", " "]` yields one option and falls
        // through to the detail block.
        val arr = cmd.optJSONArray("opciones")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val s = arr.optString(i).trim()
                if (s.isNotEmpty()) fromField.add(s)
            }
        }
        if (fromField.size >= 2) return fromField.take(32)
        // Without an opening tag `substringAfter` returns "", which filters to nothing. Without a
        // closing tag, everything after the opening tag is used, one option per non-blank line.
        val fromDetail = cmd.optString("detail")
            .substringAfter("[[opciones]]", "")
            .substringBefore("[[/opciones]]")
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (fromDetail.size >= 2) return fromDetail.take(32)
        // The Sí/No default applies when neither source gives at least two names.
        return listOf("Sí", "No")
    }

    /** Nombres de los asientos del comando (`asientos`), sin vacíos. */
    private fun seatNames(cmd: JSONObject): List<String> {
        val arr = cmd.optJSONArray("asientos") ?: return emptyList()
        val names = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val s = arr.optString(i).trim()
            if (s.isNotEmpty()) names.add(s)
        }
        return names
    }

    /**
     * This matches only the three spellings sí, si and no, after trimming and lowercasing.
     */
    private fun yesNoName(name: String): Boolean {
        val s = name.trim().lowercase()
        return s == "sí" || s == "si" || s == "no"
    }

    /** Índice de la opción elegida (sin distinguir mayúsculas); un Sí/No escrito con o sin acento
     *  se empareja con la opción Sí/No equivalente. -1 si no está. */
    private fun optionIndex(options: List<String>, choice: String): Int {
        val c = choice.trim()
        // The exact comparison ignores case but not accents, so "si" does not equal "Sí" here.
        val exact = options.indexOfFirst { it.equals(c, true) }
        if (exact >= 0) return exact
        if (!yesNoName(c)) return -1
        // For example, with options ["Sí", "No"] and choice "si", there is no exact match. The
        // choice is a yes/no name and wantNo is false, so index 0 is returned because "Sí" does
        // not start with "n".
        val wantNo = c.lowercase().startsWith("n")
        options.forEachIndexed { i, option ->
            if (yesNoName(option) && option.trim().lowercase().startsWith("n") == wantNo) return i
        }
        return -1
    }

    private fun readTexts(raw: String): List<String> = readDynamicTexts(raw)

    /**
     * This always asks `readFixedTexts` for exactly three texts.
     */
    private fun readSeatTrio(raw: String): List<String> = readFixedTexts(raw, 3)

    /** Llave pública PUBLICADA de la elección; vacío si no hay. */
    private fun publishedKey(board: String, id: String): ByteArray = runCatching {
        // Any exception from the call or the decoding becomes an empty array, which keeps
        // `sealReady` false.
        readDynamicBytes(rpc.ethCall(board, encode("electionKey", listOf(bytes32(id)))))
    }.getOrDefault(ByteArray(0))

    /** Llave pública PUBLICADA de la CEREMONIA; vacío si no hay. */
    private fun ceremonyKey(board: String): ByteArray = runCatching {
        readDynamicBytes(rpc.ethCall(board, encode("ceremonyPublicKey", emptyList())))
    }.getOrDefault(ByteArray(0))

    /** Decodifica el `bytes` dinámico de retorno (offset → largo → datos); vacío si está vacío o mal formado. */
    private fun readDynamicBytes(raw: String): ByteArray {
        val h = raw.removePrefix("0x")
        // At least two words, the offset and the length, are needed before anything is decoded.
        if (h.length < 128) return ByteArray(0)
        // The offset is given in bytes and doubled to count hex characters; 0x20 becomes 64.
        val offset = BigInteger(h.substring(0, 64), 16).toInt() * 2
        if (offset < 0 || h.length < offset + 64) return ByteArray(0)
        val len = BigInteger(h.substring(offset, offset + 64), 16).toInt()
        // For example, with offset 64 and len 3, the data spans characters 128–134, which is 6 hex
        // characters or 3 bytes.
        val end = offset + 64 + len * 2
        // A zero length also returns the empty array, so an unset key and a broken reply look the
        // same.
        if (len <= 0 || end > h.length) return ByteArray(0)
        return h.substring(offset + 64, end).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /** El registro PÚBLICO de la convocatoria = dos strings dinámicos (título · detalle). Vacío si no hay. */
    private fun readCall(raw: String): Pair<String, String> {
        val h = raw.removePrefix("0x")
        // decodifica el string dinámico i-ésimo del retorno (offset → largo → utf-8)
        fun str(i: Int): String {
            // Head word i holds the offset of the i-th string. A reply too short for that word
            // gives "", so an empty reply gives ("", "").
            if (h.length < (i + 1) * 64) return ""
            val offset = BigInteger(h.substring(i * 64, i * 64 + 64), 16).toInt() * 2
            if (offset < 0 || h.length < offset + 64) return ""
            val len = BigInteger(h.substring(offset, offset + 64), 16).toInt()
            val end = offset + 64 + len * 2
            // Unlike `readDynamicBytes`, a length of 0 is accepted here and decodes to "".
            if (len < 0 || end > h.length) return ""
            val bytes = h.substring(offset + 64, end).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            return bytes.toString(Charsets.UTF_8)
        }
        return str(0) to str(1)
    }

    /** Recorre hasta 40 boletas y clasifica la elección en claro de cada una (Sí / No / otras; las
     *  selladas se cuentan aparte). `myChoice` es la de la boleta cuyo nullifier coincide con el del
     *  votante. `cotejo` indica si lo contado cuadra con el total de boletas. Solo lectura. */
    private fun tallyBallots(to: String, id: String, ballots: Long, nullifier: String): JSONObject {
        // At most 40 ballots are fetched. With 45 ballots, only 40 are counted, so `cotejo` comes
        // out false.
        val cap = ballots.coerceAtMost(40).toInt()
        var si = 0; var no = 0; var otros = 0; var selladas = 0
        var mine = ""; var mineAt = 0L
        for (i in 0 until cap) {
            val ballot = rpc.ethCall(to, encode("getBallot", listOf(bytes32(id), Uint256(BigInteger.valueOf(i.toLong())))))
            val r = choiceOfBallot(ballot)
            if (r.sealed) {
                selladas++ // VOTO SECRETO: se cuenta, no se clasifica
            } else {
                // The comparison is lowercase but accent-sensitive apart from sí/si; any other
                // text, including an empty choice, counts as `otros`.
                when (r.choice.lowercase()) { "sí", "si" -> si++; "no" -> no++; else -> otros++ }
            }
            // el nullifier de la boleta ocupa la palabra 2 de la cabecera
            val raw = ballotHead(ballot)
            // Characters 128–192 of the head are word 2, compared case-insensitively with the
            // nullifier without its 0x. If several ballots match, the last one wins.
            if (raw.length >= 192 && raw.substring(128, 192).equals(nullifier.removePrefix("0x"), true)) {
                mine = r.choice; mineAt = r.castAt
            }
        }
        return JSONObject().put("si", si).put("no", no).put("otros", otros).put("sealed", selladas)
            .put("cotejo", (si + no + otros + selladas).toLong() == ballots).put("myChoice", mine).put("myCastAt", mineAt)
    }

    /** Quita el prefijo 0x y, si la palabra 0 es el offset de la tupla ABI (= 0x20), también esa palabra. */
    private fun ballotHead(raw: String): String {
        val h = raw.removePrefix("0x")
        // Stripping the leading 0x20 tuple offset makes the following word indices relative to the
        // tuple itself, so word 1 is the text offset and word 3 is `castAt`.
        return if (h.length >= 128 && BigInteger(h.substring(0, 64), 16) == BigInteger.valueOf(32L)) h.substring(64) else h
    }

    /** Lee de la boleta el texto en claro (offset en la palabra 1) y `castAt` (palabra 3).
     *  Un sobre sellado `eg-exp-secp256k1` no se interpreta; si no, `choice` sale del campo JSON "choice". */
    private fun choiceOfBallot(raw: String): BallotRead {
        val data = ballotHead(raw)
        // Four words (256 hex characters) are required, because `castAt` is read from word 3.
        if (data.length < 256) return BallotRead("", 0, false)
        // The text offset from word 1 is relative to the tuple start, which is where `data` begins
        // after `ballotHead`.
        val offset = BigInteger(data.substring(64, 128), 16).toInt() * 2
        if (offset < 0 || data.length < offset + 64) return BallotRead("", 0, false)
        val len = BigInteger(data.substring(offset, offset + 64), 16).toInt()
        if (len < 0 || offset + 64 + len * 2 > data.length) return BallotRead("", 0, false)
        val json = data.substring(offset + 64, offset + 64 + len * 2)
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray().toString(Charsets.UTF_8)
        val at = BigInteger(data.substring(192, 256), 16).toLong()
        // The envelope marker may appear anywhere in the decoded text. Such a ballot keeps its
        // `castAt` but has no choice.
        if (json.contains("eg-exp-secp256k1")) return BallotRead("", at, true)
        // The first `"choice"` string value is taken, ending at the next double quote. If it is
        // missing, the choice is empty.
        val mch = Regex("\"choice\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.getOrNull(1) ?: ""
        return BallotRead(mch, at, false)
    }

}
