/*
 * Runs account, signing and voting actions against contracts reached through an EthRpc client, and
 * returns each result as a JSONObject. Reads are eth calls whose calldata comes from encode and
 * whose replies go through the read helpers. Writes go through send. A board name picks a
 * contract: names starting with "convocation" use the convocation tables, and all other names use
 * the legacy addresses. listElections scans each board's creation logs, then makes several calls
 * per election to build one record.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.personalSign
import app.jalvenex.aura.identity.personalSignHex
import app.jalvenex.aura.identity.signSubstrate
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.abi.datatypes.Address
import org.web3j.utils.Numeric

/**
 * The rpc client is the only field, so no result is cached and every action reads the chain again.
 */
class ActionRunner(private val rpc: EthRpc) {

    // Puntos Love y Care de la cuenta en `node`, junto con el periodo actual.
    private fun scores(p: JSONObject): JSONObject {
        // getString throws when node or account is missing, so both are required. The three reads
        // are separate calls.
        val node = p.getString("node"); val acct = p.getString("account")
        val love = readUint(rpc.ethCall(node, encode("lovePoints", listOf(Address(acct)))))
        val care = readUint(rpc.ethCall(node, encode("carePoints", listOf(Address(acct)))))
        val period = readUint(rpc.ethCall(node, encode("currentPeriod", emptyList())))
        // Each value goes out as its toString text, not as a JSON number.
        return JSONObject()
            .put("love", love.toString())
            .put("care", care.toString())
            .put("currentPeriod", period.toString())
    }

    // Da de alta la cuenta como miembro del nodo (addMember).
    private fun member(p: JSONObject): JSONObject {
        val node = p.getString("node"); val acct = p.getString("account")
        // The response echoes the account next to whatever send returned.
        val tx = send(node, encode("addMember", listOf(Address(acct))))
        return JSONObject().put("tx", tx).put("account", acct)
    }

    // Firma `message` con el esquema pedido. Con encoding hex se firman los
    // bytes decodificados en lugar del texto.
    private fun signPayload(p: JSONObject): JSONObject {
        // The scheme defaults to secp256k1 and the encoding to utf8. Any encoding other than
        // exactly "hex" is treated as text.
        val scheme = p.optString("scheme", "secp256k1")
        val message = p.getString("message")
        val encoding = p.optString("encoding", "utf8")
        // Secrets are fetched before the scheme is checked, so a failure there comes first even
        // for an unknown scheme.
        val secrets = requireSecrets()
        val signature = when (scheme) {
            "secp256k1" -> if (encoding == "hex")
                personalSignHex(secrets.privateKey, message)
            else
                personalSign(secrets.privateKey, message)
            "sr25519", "ed25519" -> {
                val mnemonic = secrets.mnemonic
                    ?: error("Importa un mnemonic BIP39 para firmar $scheme")
                // payload hex = bytes crudos: se pasan uno a uno como
                // caracteres ISO-8859-1.
                val data = if (encoding == "hex")
                    Numeric.hexStringToByteArray(message).toString(Charsets.ISO_8859_1)
                else
                    message
                signSubstrate(scheme, mnemonic, data)
            }
            else -> throw IllegalArgumentException(scheme)
        }
        return JSONObject()
            .put("scheme", scheme)
            .put("signature", signature)
            .put("message", message)
    }

    // Envía en orden las transacciones del alta; devuelve el hash de la última.
    private fun openBallot(p: JSONObject): JSONObject {
        // If ballotPlans yields no steps, txHash stays "". Steps run one after another, and a
        // throw in send stops the remaining steps.
        var tx = ""
        for (step in ballotPlans(p)) tx = send(step.to, step.data, step.value)
        return JSONObject()
            .put("txHash", tx)
            .put("id", p.optString("id"))
            .put("title", p.optString("title").trim())
            .put("detail", p.optString("detail").trim())
            .put("board", p.optString("board").ifBlank { "convocation-electoral" })
    }

    // Tablero legacy según el tipo de voto: organizativo o electoral.
    private fun legacyBoard(board: String): String {
        // Any name other than the two organizational ones falls to the electoral address,
        // including unknown strings.
        if (board != "organization" && board != "convocation-organization") {
            return "0xDE9CA98121cfDffEA29F8B7D63Ce486Ad5b2F363"
        }
        return "0xb5448Eb82dF22C9C9bb024293d3CB7F29112E76A"
    }

    // Tableros de convocatoria del tipo: el vigente primero, después los
    // anteriores, sin direcciones repetidas.
    private fun convocationBoards(board: String): List<String> {
        val org = board == "organization" || board == "convocation-organization"
        val live =
            if (org) "0x9C06699578A078Fc732389BCc39295D5054E31f9"
            else "0x3A54cCAFce9285f8bbA499268E35855e04c4aa0e"
        val fallback = if (org) listOf(
            "0x865cE1C5a89667DfA6A6F088220CC60058a3B69C",
        ) else listOf(
            "0xeA69510213E0f807032cAdBF2894859131f9d876",
        )
        // distinctBy compares lowercase text, so addresses that differ only in hex letter case
        // count once. It keeps the first copy, so the live address stays at the front.
        return (listOf(live) + fallback).distinctBy { it.lowercase() }
    }

    /**
     * The list always holds at least the live address, so first() returns it.
     */
    private fun convocationBoard(board: String): String = convocationBoards(board).first()

    private fun isConvocation(board: String): Boolean = board.startsWith("convocation")

    private fun boardOf(board: String): String =
        if (isConvocation(board)) convocationBoard(board) else legacyBoard(board)

    // Elecciones creadas en los últimos 80 000 bloques de cada tablero. Sólo
    // entran las que la cuenta actual puede ver: es elegible, es la autoridad,
    // ya votó o su dirección figura en el detalle.
    private fun listElections(): JSONObject {
        // The start block is the head minus 80,000, floored at 0 and written in lowercase hex. For
        // example, a head of 100,000 gives "0x4e20".
        val from = (rpc.blockNumber() - 80_000).coerceAtLeast(0).toString(16)
        val fromTag = "0x$from"
        val out = JSONArray()
        // The two legacy boards come first, then every convocation address of each type. Each
        // address is tagged with its board name, and that name later picks the log topic and which
        // extra calls are made.
        val boards = (listOf("electoral" to legacyBoard("electoral"), "organization" to legacyBoard("organization"))
            + convocationBoards("electoral").map { "convocation-electoral" to it }
            + convocationBoards("organization").map { "convocation-organization" to it })
        for ((board, contract) in boards) {
            // Tema del evento de alta según el tipo de tablero.
            val topic = if (isConvocation(board))
                "0xcb13d7df51e69b8571705328307c6e5546a0181f86f9acfadfbe2fbe4fe55367"
            else
                "0xedb7146e5dd8893bd545670eae79a89ae3dec5e9945cf5862f74006bb960033f"
            // If getLogs fails for one board, that board is skipped and the scan continues with
            // the next one.
            val logs = runCatching {
                rpc.getLogs(contract, JSONArray().put(topic), fromTag, "latest")
            }.getOrNull() ?: continue
            for (i in 0 until logs.length()) {
                try {
                val log = logs.optJSONObject(i) ?: continue
                val t = log.optJSONArray("topics") ?: continue
                // The second topic is the election id. Anything shorter than 66 chars ("0x" plus
                // 64 hex digits) is skipped.
                val id = t.optString(1)
                if (id.length < 66) continue
                val data = log.optString("data").removePrefix("0x")
                // family is the first 32-byte word of the log data, or 0 if the data is shorter.
                // toInt keeps only the low 32 bits.
                val family = if (data.length >= 64) BigInteger(data.substring(0, 64), 16).toInt() else 0
                val elecWords = rpc.ethCall(
                    contract, encode("elections", listOf(bytes32(id)))
                )
                // Palabra 6: hash de la clave de recuento; cero = voto no secreto.
                val keySlot = readWord(elecWords, 6)
                val secret = keySlot != BigInteger.ZERO
                // Options are read only on convocation boards. If that read fails, the whole
                // election is dropped, not just its options.
                val options = if (isConvocation(board))
                    try {
                        readTexts(rpc.ethCall(contract, encode("optionsOf", listOf(bytes32(id)))))
                    } catch (e: Throwable) { continue }
                else emptyList()
                // Seats are read only for secret elections on convocation boards. Here too a
                // failed read drops the election.
                val seats = try {
                    if (keySlot != BigInteger.ZERO && isConvocation(board))
                        readSeatTrio(rpc.ethCall(contract, encode("seatsOf", listOf(bytes32(id)))))
                    else emptyList()
                } catch (e: Throwable) { continue }
                val call = try {
                    readCall(rpc.ethCall(contract, encode("convocatoria", listOf(bytes32(id)))))
                } catch (e: Throwable) { continue }
                // If the call has no title, the fallback depends on the option count. More than
                // two options gives "Varias opciones". Two or fewer, including none, gives "Sí o
                // no".
                val title = call.first.ifBlank { if (options.size > 2) "Varias opciones" else "Sí o no" }
                // Los asientos se añaden al detalle si aún no figuran en él.
                val detail = if (seats.isNotEmpty() && !call.second.contains("Asientos:")) {
                    val seatLine = "Asientos: ${seats.joinToString(" · ")}"
                    if (call.second.isBlank()) seatLine else "${call.second}\n$seatLine"
                } else call.second
                val authority = wordAddress(elecWords, 3)
                val stage = readWord(elecWords, 2).toInt()
                val opensAt = readWord(elecWords, 4).toLong()
                val closesAt = readWord(elecWords, 5).toLong()
                // Un límite de 0 no restringe la ventana de votación.
                val now = System.currentTimeMillis() / 1000
                // For example, opensAt 0 and closesAt 1000 count as open at now = 500 and as
                // closed at now = 1001.
                val open = (opensAt <= 0 || now >= opensAt) && (closesAt <= 0 || now <= closesAt)
                // If voteGate throws, a fallback gate with eligible false is used. Its type text
                // is chosen by whether the board name contains "electoral".
                val gate = runCatching { voteGate(id, board, contract) }.getOrElse {
                    VoteGate("", false, "", "", "", "",
                        if (board.contains("electoral")) "civica" else "general",
                        "", "")
                }
                // Dirección propia; vacía si no hay cuenta.
                val voter = runCatching { requireAddress() }.getOrDefault("")
                // Ya votó si el nulificador de esta cuenta consta como usado.
                val voted = if (voter.isBlank()) false
                    else runCatching {
                        // The nullifier is built from the voter address and the election id. Any
                        // failure while checking it counts as not voted.
                        val nul = bytes32(voteNullifier(voter, id))
                        readBool(rpc.ethCall(
                            contract,
                            encode("nullifierUsed", listOf(bytes32(id), nul))
                        ))
                    }.getOrDefault(false)
                // onRoll ignores case when matching the address, so mixed-case and lowercase forms
                // of the same address both match.
                val onRoll = voter.isNotBlank() && (
                    detail.contains(voter, true)
                )
                // With no account, every election is skipped.
                if (voter.isBlank()) continue
                if (!gate.eligible && !authority.equals(voter, true) && !voted && !onRoll) continue
                // voting is true only at stage 2 and inside the time window. tallyKeyHash is
                // padded to 64 hex digits, so a key of 0xabc becomes "0x" followed by 61 zeros and
                // "abc".
                val e = JSONObject().put("id", id).put("board", board)
                    .put("family", family)
                    .put("secret", secret)
                    .put("tallyKeyHash", if (keySlot != BigInteger.ZERO) "0x" + keySlot.toString(16).padStart(64, '0') else "")
                    .put("title", title).put("detail", detail)
                    .put("opciones", JSONArray(options))
                    .put("schemaKey", gate.schemaKey)
                    .put("caso", gate.caso)
                    .put("orden", gate.orden)
                    .put("authority", authority)
                    .put("place", gate.place).put("org", gate.org)
                    .put("node", gate.node)
                    .put("opensAt", opensAt).put("closesAt", closesAt)
                    .put("voting", stage == 2 && open)
                    .put("stage", stage)
                    .put("voted", voted).put("eligible", gate.eligible)
                    .put("contract", contract)
                    .put("sponsor", if (isConvocation(board)) sponsorOf(contract, id) else "")
                    // Resultado publicado en el detalle; -1 si no hay.
                    .put("resultSi", publishedResult(call.second)?.first ?: -1)
                    .put("resultNo", publishedResult(call.second)?.second ?: -1)
                    .put("txHash", log.optString("transactionHash"))
                // Elections appear in board order, then in the order their logs arrived.
                out.put(e)
                } catch (e: Throwable) {
                    // Un registro que no se puede leer se omite.
                }
            }
        }
        // The elections array is empty when no board returned a visible election.
        return JSONObject().put("elections", out)
    }

}
