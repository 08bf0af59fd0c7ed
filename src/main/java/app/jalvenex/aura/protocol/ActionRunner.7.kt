/*
 * Builds and prices the blockchain transactions behind an election call. ballotPlans reads a form
 * payload, validates it and returns an ordered list of Planned contract calls: open the vote,
 * publish it, and optionally sponsor gas. It also writes the election id and board back into the
 * payload. plannedFrom turns raw transaction fields into one Planned, and quotePlans prices any
 * such list through rpc with a single gas price. httpJson is the shared HTTP helper that
 * sponsorAccount uses to fetch the gas-paying address, and voteNullifier derives a per-account,
 * per-election hash.
 */
package app.jalvenex.aura.protocol

import app.jalvenex.aura.identity.schemaIdFromKey
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.abi.TypeEncoder
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.StaticArray3
import org.web3j.abi.datatypes.generated.Uint64
import org.web3j.abi.datatypes.generated.Uint8
import org.web3j.crypto.Hash
import org.web3j.utils.Numeric

class ActionRunner(private val rpc: EthRpc) {

  /* -------------------------- la convocatoria ---------------------------- */

  /** Dirección del patrocinador que paga el gas. */
  private fun sponsorAccount(): JSONObject {
    val body = httpJson("GET", "https://api.example/api/convocatoria/patrocinador", null)
    val address = JSONObject(body).optString("address")
    // A 42-character value is "0x" plus 40 hex digits, the length of an account address; anything
    // else stops here.
    check(address.startsWith("0x") && address.length == 42) { "Esta puerta no tiene la cuenta que paga el gas." }
    // Returns a fresh object holding only the address, whatever else the response carried.
    return JSONObject().put("address", address)
  }

  /** Llamada HTTP que lanza el mismo mensaje en claro que leyó la puerta. */
  private fun httpJson(method: String, url: String, body: String?): String {
    val connection = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
      requestMethod = method
      // The connect timeout is 20 seconds and the read timeout is 90 seconds, which leaves room
      // for slow write responses.
      connectTimeout = 20000
      readTimeout = 90000
      setRequestProperty("accept", "application/json")
      if (body != null) { doOutput = true; setRequestProperty("content-type", "application/json") }
    }
    // The body is written before responseCode is read, because reading the status is what sends
    // the request.
    if (body != null) connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    val status = connection.responseCode
    // errorStream can be null, and orEmpty then leaves text as "".
    val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
      ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
    if (status !in 200..299) {
      // runCatching covers error bodies that are not JSON; a missing or blank "error" falls back
      // to the generic message.
      val error = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
      throw IllegalStateException(error.ifBlank { "La organización no pudo escribir el voto." })
    }
    return text
  }

  /** Nullificador del voto de esta elección desde la cuenta: keccak256 de la dirección y el id en ABI. */
  private fun voteNullifier(address: String, electionId: String): String {
    // Each ABI value is padded to 32 bytes, so the preimage is 64 bytes, and Hash.sha3 applies
    // keccak256 to it.
    val preimage = TypeEncoder.encode(Address(address)) + TypeEncoder.encode(bytes32(electionId))
    return Numeric.toHexString(Hash.sha3(Numeric.hexStringToByteArray(preimage)))
  }

  private fun ballotPlans(payload: JSONObject): List<Planned> {
    val title = payload.optString("title").trim()
    require(title.isNotEmpty()) { "Pon un título" }
    val options = ballotOptions(payload)
    // 0 con hasta dos opciones, 1 con más de dos.
    val boardKind = if (options.size > 2) 1 else 0
    val organization = payload.optString("board") == "organization" || payload.optString("caso") == "cooperativa" || payload.optString("caso") == "general"
    var electionId = payload.optString("id")
    // When no id is given, it is the keccak256 of "title:millis". It is stored back so the caller
    // and later calls share the same id.
    if (electionId.isBlank()) electionId = Numeric.toHexString(Hash.sha3((title + ':' + System.currentTimeMillis()).toByteArray(Charsets.UTF_8)))
    payload.put("id", electionId)
    // The start time is in Unix seconds, matching the Uint64 fields below.
    val now = System.currentTimeMillis() / 1000
    // The default is 7 days, clamped to 1..90. For example, days=120 gives an end of now + 90 ×
    // 86400 seconds.
    val days = payload.optInt("days", 7).coerceIn(1, 90)

    // El caso decide el esquema de la credencial que se pide para votar.
    val caso = payload.optString("caso").ifBlank { if (organization) "cooperativa" else "civica" }
    val schemaKey = when (caso) {
      "civica" -> "jalvenex:Elector:v1"
      "cooperativa" -> "jalvenex:Member:v1"
      else -> payload.optString("schemaKey").ifBlank { "jalvenex:DayPass:v1" }
    }
    val needsShare = payload.optString("detail").trim()
    // "civica" is always secret; other cases are secret only when the payload asks for it.
    val secret = caso == "civica" || payload.optBoolean("secret")
    val board = if (caso == "civica") "convocation-electoral" else "convocation-organization"
    payload.put("board", board)
    val boardAddress = boardOf(board)

    // El voto secreto pide la llave pública comprimida de la ceremonia.
    val publicKey = if (secret) {
      // A secret vote needs exactly two options, each accepted by yesNoName.
      check(options.size == 2 && options.all { yesNoName(it) }) { "El voto secreto en el teléfono es de sí o no." }
      val key = payload.optString("llave").trim()
      // 2 + 66 characters is the hex of 33 bytes, the size of a compressed elliptic-curve public
      // key.
      check(key.startsWith("0x") && key.length == 2 + 33 * 2) { "Arma la ceremonia 2 de 3 en el escritorio CiGo antes de publicar." }
      val bytes = Numeric.hexStringToByteArray(key)
      // A compressed key starts with 0x02 or 0x03, and any other prefix is rejected.
      check(bytes.size == 33 && (bytes[0] == 2.toByte() || bytes[0] == 3.toByte())) { "La llave de la ceremonia no es válida." }
      bytes
    } else ByteArray(0)

    // A secret vote needs exactly three seat names. Otherwise three empty strings still fill the
    // fixed three-slot array.
    val seats = seatNames(payload).let { if (secret) it.also { names -> require(names.size == 3) { "Nombra los tres asientos antes de convocar." } } else listOf("", "", "") }
    // This order is the shared head of every open call; the cases below only append to it.
    val params = listOf(
      bytes32(electionId),
      Uint8(boardKind.toLong()),
      Uint64(BigInteger.valueOf(now)),
      Uint64(BigInteger.valueOf(now + days * 86400L)),
      DynamicBytes(publicKey),
      Uint8(1),
      DynamicArray(Utf8String::class.java, options.map { Utf8String(it) }),
      StaticArray3(Utf8String::class.java, Utf8String(seats[0]), Utf8String(seats[1]), Utf8String(seats[2])),
    ) as List<Type<*>>
    val plans = mutableListOf<Planned>()
    when (caso) {
      "civica" -> {
        // A blank "orden" means a national count with no geographic fields.
        val orden = payload.optString("orden").ifBlank { "nacional" }
        if (orden == "nacional") {
          plans += Planned("Abrir la votación", boardAddress, encode("openElection", params), BigInteger.ZERO)
        } else {
          // Entidad, municipio y distrito identifican el conteo local.
          val entidad = payload.optString("entity").trim()
          // The municipality is read only for "municipio" and "distrito" scopes, and the district
          // only for "distrito"; otherwise each stays empty.
          val municipio = if (orden == "municipio" || orden == "distrito") payload.optString("municipality").trim() else ""
          val distrito = if (orden == "distrito") payload.optString("district").trim() else ""
          // The entity is always required for local counts, for example "09".
          require(entidad.length >= 2) { "La entidad usa al menos dos caracteres, por ejemplo 09." }
          require(orden != "municipio" || municipio.length >= 2) { "El municipio usa al menos dos caracteres." }
          require(orden != "distrito" || distrito.length >= 2) { "El distrito usa al menos dos caracteres." }
          require(municipio.isEmpty() || municipio.length >= 2) { "El municipio usa al menos dos caracteres." }
          // The three geographic values follow the shared parameters in the order entity,
          // municipality, district.
          val local = params + listOf(asciiBytes32(entidad), geoOrZero(municipio), geoOrZero(distrito))
          plans += Planned("Abrir la votación", boardAddress, encode("openLocal", local), BigInteger.ZERO)
        }
      }
      "cooperativa" -> {
        // Al nodo cuando se nombra; si no, al escritorio.
        val node = payload.optString("node").trim()
        // A well-formed node address opens the vote for that node. Otherwise the call goes to the
        // fixed desk address with the same schema id.
        if (node.startsWith("0x") && node.length == 42)
          plans += Planned("Abrir la votación", boardAddress, encode("openForNode", params + listOf(Address(node), bytes32(schemaIdFromKey(schemaKey)))), BigInteger.ZERO)
        else
          plans += Planned("Abrir la votación", boardAddress, encode("openForDesk", params + listOf(Address("0xB3f65043feAAD68d63f0dA98D5976C7919062909"), bytes32(schemaIdFromKey(schemaKey)))), BigInteger.ZERO)
      }
      else ->
        plans += Planned("Abrir la votación", boardAddress, encode("openForDesk", params + listOf(Address("0xB3f65043feAAD68d63f0dA98D5976C7919062909"), bytes32(schemaIdFromKey(schemaKey)))), BigInteger.ZERO)
    }
    // Publica el título y el detalle de la convocatoria.
    plans += Planned("Publicar la convocatoria", boardAddress, encode("convoke", listOf(bytes32(electionId), Utf8String(title), Utf8String(needsShare))), BigInteger.ZERO)
    // Si paga la organización, se le deja el gas de la elección.
    if (payload.optString("paga") == "organizacion") {
      // The sponsor address comes from the payload and must have the 42-character address form.
      val sponsor = payload.optString("sponsor")
      check(sponsor.startsWith("0x") && sponsor.length == 42) { "La cuenta de la organización no está disponible. Puedes pagar el gas tú." }
      plans += Planned("Dejar el gas a la organización", boardAddress, encode("sponsorElection", listOf(bytes32(electionId), Address(sponsor))), BigInteger.ZERO)
    }
    // Plans stay in build order: opening first, then publishing, then any sponsorship, so the
    // election exists before the later calls name its id.
    return plans
  }

  /**
   * Only "to" is required, and getString throws without it. The label defaults to "Transacción",
   * data to "0x", value to "0" and valueKind to "protocol".
   */
  private fun plannedFrom(payload: JSONObject): Planned = Planned(payload.optString("label", "Transacción"), payload.getString("to"), payload.optString("data", "0x"), weiOf(payload.optString("value", "0")), payload.optString("valueKind", "protocol"))

  private fun quotePlans(plans: List<Planned>): JSONObject {
    val lines = JSONArray()
    var network = BigInteger.ZERO
    var protocol = BigInteger.ZERO
    val from = requireAddress()
    // One gas price, read once, prices every plan in the list.
    val gasPrice = rpc.gasPrice()
    plans.forEach { plan ->
      // Si la estimación falla, se usa un gas fijo de 180000.
      val gas = runCatching { rpc.estimateGas(from, plan.to, plan.data, plan.value) }.getOrDefault(BigInteger.valueOf(180000))
      // For example, the fallback 180000 gas at a price of 1,000,000,000 wei gives a fee of
      // 180,000,000,000,000 wei.
      val fee = gas.multiply(gasPrice)
      network = network.add(fee)
      protocol = protocol.add(plan.value)
      // Each line keeps its own fee and value, so the caller can show a per-transaction breakdown
      // next to the totals.
      lines.put(JSONObject().put("label", plan.label).put("network", formatPas(fee)).put("protocol", formatPas(plan.value)).put("valueKind", plan.valueKind))
    }
    // The total is network fees plus protocol values, each formatted with formatPas.
    return JSONObject().put("lines", lines).put("network", formatPas(network)).put("protocol", formatPas(protocol)).put("total", formatPas(network.add(protocol)))
  }

}
