/*
 * Prepares and submits votes for on-chain elections. It reads an election's rules and state
 * through contract calls, picks the caller's credential that grants the right to vote, and builds
 * the ballot. It then either encodes a `cast` transaction for the wallet to send, or signs a
 * sponsorship hash and posts the ballot to the sponsoring organization. draftBallot is the shared
 * path: it checks that voting is open, runs voteGate, and derives the ballot id, payload bytes and
 * option index, which castPlan and relayCast encode in their own ways. Every word reader indexes
 * fixed 32-byte slots of a raw call result, so each read depends on the contract returning its
 * fields in that order.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.personalSignHex
import app.jalvenex.aura.identity.schemaIdFromKey
import app.jalvenex.aura.vault.StoredCredential
import java.math.BigInteger
import org.json.JSONObject
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Bytes32
import org.web3j.abi.datatypes.generated.Uint8
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.utils.Numeric

/**
 * Holds no mutable state: every method reads the chain through rpc and picks from the fixed
 * credentials list.
 */
class ActionRunner(
    private val rpc: EthRpc,
    private val credentials: List<StoredCredential>,
) {

    /** Qué credencial le exige esta votación al elector, según el tablero. */
    private fun voteGate(id: String, board: String, at: String): VoteGate {
        // The contract queried is the stated one; a blank `at` falls back to the board's contract.
        val summon = if (at.isBlank()) boardOf(board) else at
        // The result of `rules(id)` is read slot by slot: word 0 is the schema, words 2–4 are
        // entity, municipality and district text, word 5 is an address and word 6 is text; word 1
        // is not read.
        val words = rpc.ethCall(summon, encode("rules", listOf(bytes32(id))))
        val schemaWord = readWord(words, 0)
        val entity = wordText(words, 2)
        val municipality = wordText(words, 3)
        val district = wordText(words, 4)
        val guide = wordAddress(words, 5)
        val task = wordText(words, 6)
        // contractLabel swallows call failures, so an empty or unreadable guide only yields an
        // empty label.
        val school = contractLabel(guide)

        // A zero schema word means no credential is required. schemaKey comes back empty, so
        // draftBallot skips the eligibility check.
        if (schemaWord == BigInteger.ZERO) {
            val fallback = if (board == "electoral") "civica" else "general"
            return VoteGate("", true, "", school, task, "", fallback, "Nacional")
        }
        val schemaKey = knownSchema(schemaWord)
        val kind = when {
            board == "electoral" || board == "convocation-electoral" -> "civica"
            // Only keys containing "Member" make a cooperative vote; a hex key from knownSchema
            // never does.
            schemaKey.contains("Member") -> "cooperativa"
            else -> "general"
        }
        // Jurisdicción: se muestra el nombre más fino que declara el contrato.
        val scope = when {
            // Non-civic votes get no scope. Otherwise the finest declared level wins: for example,
            // entity "A", municipality "B" and no district gives "Municipio B".
            kind != "civica" -> ""
            entity.isBlank() -> "Nacional"
            district.isNotBlank() -> "Distrito $district"
            municipality.isNotBlank() -> "Municipio $municipality"
            else -> "Entidad $entity"
        }

        // Se buscan las credenciales a nombre de esta dirección con el
        // esquema que pide la votación.
        val mine = requireAddress().lowercase()
        // A node is required only for a cooperative vote whose guide is non-empty and differs from
        // the fixed address; the credential's "node" claim must then equal the guide.
        val exigeNodo = kind == "cooperativa" && guide.isNotBlank() &&
            !guide.equals(
                "0xB3f65043feAAD68d63f0dA98D5976C7919062909",
                ignoreCase = true,
            )
        // The last colon-separated segment of the subject DID is compared, lowercased, with this
        // wallet's address. For example, "did:x:0xAbC…" matches when the wallet is 0xabc….
        val mismoSchema = credentials.filter {
            it.subjectDid.substringAfterLast(":").lowercase() == mine &&
                schemaMatches(it.schemaKey, schemaWord)
        }
        // La credencial que da el derecho es la vigente en cadena, no
        // cualquier copia del esquema; si la asamblea pide un nodo, tiene
        // que ser de ese nodo.
        val cred = mismoSchema.firstOrNull { item ->
            if (onChainStatus(item.credHash) != 1) return@firstOrNull false
            // Only credentials whose status from onChainStatus is 1 get this far. Without a node
            // requirement, the first such credential wins.
            if (!exigeNodo) return@firstOrNull true
            // The comparison ignores case because guide comes back checksum-cased from
            // wordAddress.
            peekJwt(item.jwt).claims.optString("node")
                .equals(guide, ignoreCase = true)
        }
        // With no credential, the claims are an empty object, so every later optString read gives
        // "".
        val claims = cred?.let { peekJwt(it.jwt).claims } ?: org.json.JSONObject()
        val nombreNodo = claims.optString("nodeName")
            .ifBlank { claims.optString("place") }
        // porque is filled here only for the node case. Any other ineligibility message comes from
        // the coverage check below or from draftBallot's generic text.
        var eligible = cred != null
        var porque = if (exigeNodo && cred == null) {
            "Esta asamblea pide la membresía de este nodo."
        } else ""
        // Si el elector tiene la credencial pero no cubre este orden, se dice
        // aquí, antes de registrar.
        if (kind == "civica" && cred != null && entity.isNotBlank()) {
            // Compares the order's jurisdiction with the credential's entity, municipality and
            // districtId claims.
            val cubre = coversOrder(
                entity, municipality, district,
                claims.optString("entity"),
                claims.optString("municipality"),
                claims.optString("districtId"),
            )
            if (!cubre) {
                eligible = false
                porque = "Tu credencial de elector no cubre este orden."
            }
        }
        // credHash is empty when no credential qualified; draftBallot turns that into a zero word.
        return VoteGate(schemaKey, eligible, cred?.credHash ?: "", school, task, nombreNodo, kind, scope, porque)
    }

    /**
     * Whether a declared credential covers the jurisdiction an order states:
     * no entity means the whole country; an entity must be matched; a
     * municipality is checked if the order names one; a district if it names one.
     */
    private fun coversOrder(
        orderEntity: String, orderMunicipality: String, orderDistrict: String,
        entity: String, municipality: String, district: String,
    ): Boolean {
        // Example: an order naming entity "X", no municipality and district "7" is covered by
        // claims "x ", "any", "7". The municipality is skipped, and the claims are trimmed and
        // compared ignoring case.
        if (orderEntity.isBlank()) return true
        if (!orderEntity.equals(entity.trim(), ignoreCase = true)) return false
        if (orderMunicipality.isNotBlank() &&
            !orderMunicipality.equals(municipality.trim(), ignoreCase = true)
        ) return false
        return orderDistrict.isBlank() ||
            orderDistrict.equals(district.trim(), ignoreCase = true)
    }

    /**
     * Bytes32 for a geographic bit: the stated value, or zero when the order
     * doesn't name one at that level.
     */
    private fun geoOrZero(value: String): Bytes32 {
        val clean = value.trim()
        // A level the order leaves empty becomes a word of 32 zero bytes, written as 64 hex zeros.
        return if (clean.isEmpty()) bytes32("0x" + "00".repeat(32))
        else asciiBytes32(clean)
    }

    /** A 20-byte address sitting in one word of an ABI reading; empty when zero. */
    private fun wordAddress(raw: String, index: Int): String {
        val hex = raw.removePrefix("0x")
        // Word n starts at hex offset n×64. A reading too short for that word yields "".
        val from = index * 64
        if (hex.length < from + 64) return ""
        val word = hex.substring(from, from + 64)
        // The address is the last 20 bytes of the word (40 hex digits after 24 of padding). An
        // all-zero address yields "".
        if (word.substring(24).all { it == '0' }) return ""
        return Keys.toChecksumAddress("0x" + word.substring(24))
    }

    /** A short ASCII text from one word of the rules' reading. */
    private fun wordText(raw: String, index: Int): String {
        val hex = raw.removePrefix("0x")
        val from = index * 64
        if (hex.length < from + 64) return ""
        val text = asciiFromBytes32("0x" + hex.substring(from, from + 64)).trim()
        // Text shorter than two characters, or holding any character outside printable ASCII
        // 32–126, yields "", so a slot that doesn't hold readable text is dropped.
        if (text.length < 2 || text.any { it.code !in 32..126 }) return ""
        return text
    }

    /** The contract's `name()`, read off the chain; empty when the call fails. */
    private fun contractLabel(address: String): String {
        // Only 42-character 0x strings are queried. The name is trimmed and cut to 80 characters.
        if (!address.startsWith("0x") || address.length != 42) return ""
        return runCatching {
            readAbiString(rpc.ethCall(address, encode("name", emptyList())))
        }.getOrDefault("").trim().take(80)
    }

    /**
     * The schema key for a schema word: a known one, else one of our
     * credentials', else the word itself in hex.
     */
    private fun knownSchema(schemaWord: BigInteger): String {
        // The fixed keys are tried first, then the caller's credentials, then the hex form. For
        // example, word 255 gives "0x" followed by 62 zeros and "ff".
        listOf("jalvenex:Member:v1", "jalvenex:Elector:v1", "jalvenex:DayPass:v1")
            .firstOrNull { schemaMatches(it, schemaWord) }?.let { return it }
        return credentials.firstOrNull { schemaMatches(it.schemaKey, schemaWord) }?.schemaKey
            ?: ("0x" + schemaWord.toString(16).padStart(64, '0'))
    }

    private fun schemaMatches(schemaKey: String, schemaWord: BigInteger): Boolean {
        // An id that strips to nothing is read as "0", so such a key matches only a zero word.
        val hex = schemaIdFromKey(schemaKey).removePrefix("0x").ifEmpty { "0" }
        return BigInteger(hex, 16) == schemaWord
    }

    /** «2 sí, 1 no» cuando la vista de resultado los muestra publicados. */
    private fun publishedResult(detail: String): Pair<Int, Int>? {
        // Only this exact wording matches. For example, "…: 2 sí, 1 no" gives (2, 1); toIntOrNull
        // returns null on counts too large for Int.
        val match = Regex("Resultado publicado por 2 de 3: (\\d+) sí, (\\d+) no")
            .find(detail) ?: return null
        val yes = match.groupValues[1].toIntOrNull() ?: return null
        val no = match.groupValues[2].toIntOrNull() ?: return null
        return yes to no
    }

    /** Qué es ese esquema para quien tendría que tenerlo. */
    private fun schemaTitle(schemaKey: String) = when {
        schemaKey.contains("Member") -> "una membresía"
        schemaKey.contains("Elector") -> "un elector"
        // Hex keys come from knownSchema's last fallback, when no known or held key matched.
        schemaKey.startsWith("0x") -> "la credencial que fijó quien abrió la votación"
        else -> schemaKey
    }

    /**
     * Where this payload's election lives: the stated contract when it is an
     * address, otherwise the one for its board.
     */
    private fun placed(payload: JSONObject): String {
        val stated = payload.optString("contract")
        // The stated contract is used only when it has the shape of an address; anything else
        // falls back to the board's contract.
        return if (stated.startsWith("0x") && stated.length == 42) stated
        else boardOf(payload.optString("board"))
    }

    /**
     * The sponsor of an election on `board`, read off the chain. Empty when
     * there is none or the read fails.
     */
    private fun sponsorOf(board: String, id: String): String = runCatching {
        // The first word of `sponsors(id)` is read as an address. A zero address or a failed call
        // both give "".
        wordAddress(rpc.ethCall(board, encode("sponsors", listOf(bytes32(id)))), 0)
    }.getOrDefault("")

    /** The contract's own verdict on opening, read rather than guessed. */
    private fun assertVotingOpen(id: String, board: String) {
        val words = rpc.ethCall(board, encode("elections", listOf(bytes32(id))))
        // Status is word 2, opening word 4 and closing word 5. Only status 2 accepts votes, and a
        // zero opening or closing leaves that side unbounded.
        val status = readWord(words, 2).toInt()
        val opening = readWord(words, 4).toLong()
        val closing = readWord(words, 5).toLong()
        // Compared in seconds, matching the opening and closing words.
        val now = System.currentTimeMillis() / 1000
        when {
            status != 2 -> error("Esta votación no recibe votos.")
            opening > 0 && now < opening -> error("El periodo de votación aún no empieza.")
            closing > 0 && now > closing -> error("El periodo de votación ya cerró.")
        }
    }

    // ── The vote ─────────────────────────────────────────────────────────────

    /** Checks that the voter may vote and builds the ballot the contract takes. */
    private fun draftBallot(payload: JSONObject): BallotDraft {
        val id = payload.getString("id")
        val contract = placed(payload)
        // The open check runs before eligibility, so a closed election reports that first.
        assertVotingOpen(id, contract)
        val gate = voteGate(id, payload.optString("board"), contract)
        // Eligibility is enforced only when the election requires a schema.
        if (gate.schemaKey.isNotEmpty() && !gate.eligible) {
            error(
                gate.porque.ifBlank {
                    "Para votar hace falta " + schemaTitle(gate.schemaKey) + " activa a tu nombre."
                },
            )
        }
        val choice = payload.optString("choice").trim()
        if (choice.isEmpty()) throw IllegalArgumentException("Elige una opción")
        val board = payload.optString("board")
        // A non-zero word 6 means the ballot box encrypts the vote.
        val open = readWord(
            rpc.ethCall(contract, encode("elections", listOf(bytes32(id)))),
            6,
        ) == BigInteger.ZERO
        // `elections(id)` is read a second time here, for word 6.
        val encrypted = !open
        val ciphertext = payload.optString("ciphertext")
        // An encrypting box requires the caller to supply the hex ciphertext; it is never built
        // here.
        if (!open && !ciphertext.startsWith("0x")) {
            error("Esta urna cifra el voto. Falta el cifrado de la mesa.")
        }
        val nullifier = voteNullifier(requireAddress(), id)
        // A supplied ciphertext is used as-is. An open convocation sends no payload. Otherwise the
        // payload is JSON such as {"v":1,"choice":"Sí","n":"0x…"}.
        val cipher = when {
            ciphertext.startsWith("0x") -> Numeric.hexStringToByteArray(ciphertext)
            isConvocation(board) -> ByteArray(0)
            else -> ("{\"v\":1,\"choice\":" + JSONObject.quote(choice) + ",\"n\":" + JSONObject.quote(nullifier) + "}")
                .toByteArray(Charsets.UTF_8)
        }
        // With an empty payload, the ballot id is hashed from id, address, choice and the current
        // milliseconds, so repeated identical ballots still get distinct ids.
        val hashed = if (cipher.isEmpty()) {
            (id + ":" + requireAddress() + ":" + choice + ":" + System.currentTimeMillis())
                .toByteArray(Charsets.UTF_8)
        } else cipher
        // Hash.sha3 is Keccak-256, which yields a 32-byte id.
        val ballotId = Numeric.toHexString(Hash.sha3(hashed))
        // A zero word stands for "no credential" in the contract call.
        val credHash = gate.credHash.ifBlank { "0x" + "00".repeat(32) }
        // Only open convocations send an option index. Encrypted ones, and other boards, send an
        // empty list.
        val choices: List<Uint8> = if (isConvocation(board) && open) {
            val index = optionIndex(
                readTexts(rpc.ethCall(contract, encode("optionsOf", listOf(bytes32(id))))),
                choice,
            )
            // optionIndex returns a negative number when the choice is not among the contract's
            // options.
            if (index < 0) throw IllegalArgumentException("Esa opción no está en la boleta.")
            listOf(Uint8(index.toLong()))
        } else emptyList()
        return BallotDraft(contract, board, id, ballotId, cipher, choices, nullifier, credHash, encrypted)
    }

    /** The `cast` transaction for a ballot, paid from the wallet. */
    private fun castPlan(payload: JSONObject): Planned {
        val draft = draftBallot(payload)
        // The convocation `cast` takes an extra uint8 array between cipher and nullifier. The
        // argument order must match the contract's function exactly, or the selector and encoding
        // differ.
        val data = if (isConvocation(draft.kind)) {
            encode(
                "cast",
                listOf<Type<*>>(
                    bytes32(draft.id),
                    bytes32(draft.ballotId),
                    DynamicBytes(draft.cipher),
                    DynamicArray(Uint8::class.java, draft.choices),
                    bytes32(draft.nullifier),
                    bytes32(draft.credHash),
                ),
            )
        } else {
            encode(
                "cast",
                listOf(
                    bytes32(draft.id),
                    bytes32(draft.ballotId),
                    DynamicBytes(draft.cipher),
                    bytes32(draft.nullifier),
                    bytes32(draft.credHash),
                ),
            )
        }
        // draft.board holds the contract address, so the transaction goes there with zero value.
        return Planned("Registrar voto", draft.board, data, BigInteger.ZERO)
    }

    /** Casts a vote, through the organization when it pays, else from the wallet. */
    private fun castElection(payload: JSONObject): JSONObject {
        // Only the exact value "organizacion" routes through the sponsor; anything else pays from
        // the wallet.
        if (payload.optString("pagar") == "organizacion") {
            val tx = relayCast(payload)
            return JSONObject().put("txHash", tx).put("choice", payload.optString("choice"))
        }
        val plan = castPlan(payload)
        val tx = send(plan.to, plan.data, plan.value)
        return JSONObject().put("txHash", tx).put("choice", payload.optString("choice"))
    }

    /** Signs the sponsorship hash and hands the ballot to the sponsoring organization. */
    private fun relayCast(payload: JSONObject): String {
        val draft = draftBallot(payload)
        // Relaying is offered only for convocation boards.
        if (!isConvocation(draft.kind)) {
            error("Esta votación se paga desde la cartera.")
        }
        // The contract must name a sponsor for this election.
        if (sponsorOf(draft.board, draft.id).isBlank()) {
            error("Esta votación la paga cada persona.")
        }
        // The contract computes the digest from the same arguments `cast` takes, so the signature
        // covers exactly the ballot sent.
        val digest = rpc.ethCall(
            draft.board,
            encode(
                "sponsorshipHash",
                listOf<Type<*>>(
                    bytes32(draft.id),
                    bytes32(draft.ballotId),
                    DynamicBytes(draft.cipher),
                    DynamicArray(Uint8::class.java, draft.choices),
                    bytes32(draft.nullifier),
                    bytes32(draft.credHash),
                ),
            ),
        )
        // The wallet key signs the digest returned by the contract.
        val signature = personalSignHex(requireSecrets().privateKey, digest)
        // The first option index is sent, or 0 when the list is empty, as for an encrypted ballot.
        val choiceIndex = draft.choices.firstOrNull()?.value?.toInt() ?: 0
        // "board" carries the board name (draft.kind) and "contract" the address (draft.board).
        val body = JSONObject()
            .put("id", draft.id)
            .put("board", draft.kind)
            .put("contract", draft.board)
            .put("voter", requireAddress())
            .put("ballotId", draft.ballotId)
            .put("ciphertext", if (draft.cipher.isEmpty()) "0x" else Numeric.toHexString(draft.cipher))
            .put("nullifier", draft.nullifier)
            .put("credHash", draft.credHash)
            .put("signature", signature)
            .put("secret", draft.secret)
            .put("choice", choiceIndex)
        // The response must be JSON; its "tx" field is the relayed transaction hash.
        val tx = JSONObject(
            httpJson("POST", "https://door.example/api/convocatoria/patrocinar", body.toString()),
        ).optString("tx")
        // A missing or non-hex "tx" is treated as failure.
        if (!tx.startsWith("0x")) {
            error("La organización no devolvió la transacción.")
        }
        return tx
    }
}
