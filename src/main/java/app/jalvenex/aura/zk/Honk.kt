/*
 * Turns a witness and a policy into the named, field-reduced inputs of the compliance_gate circuit
 * and runs the native prover on them. Countries become two-letter numeric codes, and the allowlist
 * becomes eight sorted, zero-padded codes whose Poseidon hash is the public root. honkInputs draws
 * on allowlistCodes, allowlistRoot and countryToCode and passes every value through toField.
 * proveComplianceGate wraps those inputs with the prover output.
 */
package app.jalvenex.aura.zk

import app.jalvenex.aura.identity.honkProveNative
import app.jalvenex.aura.identity.poseidon
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prover planner for the full `compliance_gate` Honk circuit.
 *
 * Builds the name-keyed input map (commitments, policy threshold, allowlist root, expiry anchor and
 * the private witnesses), reduces every value into the field, and hands it to the native prover
 * ([honkProveNative]).
 */

/** Field modulus every prover input is reduced by. */
private val BN254_FR: BigInteger =
    BigInteger("21888242871839275222246405745257275088548364400416034343698204186575808495617")

/** Reduce a decimal or 0x-hex integer into its canonical field element. */
fun toField(value: String): String {
    // Only a lowercase 0x prefix selects hex; anything else parses as decimal and may be negative,
    // so "-5" ends up as the modulus minus 5. A malformed string throws NumberFormatException.
    val v = if (value.startsWith("0x")) BigInteger(value.removePrefix("0x"), 16) else BigInteger(value)
    val r = v.mod(BN254_FR) // BigInteger.mod is already non-negative; normalize anyway
    return (if (r.signum() < 0) r.add(BN254_FR) else r).toString()
}

/** ISO-3166 alpha-2 → dense code (byte0 - 64)*100 + (byte1 - 64); 0 = absent or invalid. */
fun countryToCode(country: String): Int {
    val c = country.trim().uppercase()
    if (c.length != 2) return 0
    // Subtracting 64 maps A..Z to 1..26, so "us" becomes 21*100 + 19 = 2119.
    val b0 = c[0].code - 64
    val b1 = c[1].code - 64
    // Digits, punctuation and non-Latin letters fall outside 1..26 and yield 0.
    if (b0 !in 1..26 || b1 !in 1..26) return 0
    return b0 * 100 + b1
}

/**
 * The fixed length that every allowlist is padded to.
 */
const val ALLOWLIST_MAX = 8

/** Valid, distinct, sorted country codes, zero-padded to [ALLOWLIST_MAX] entries. */
fun allowlistCodes(allowlist: List<String>): List<Int> {
    // Invalid and duplicate entries are dropped before the length check, so ["US", "us", "??"]
    // yields [2119] and counts as one.
    val codes = allowlist.map(::countryToCode).filter { it > 0 }.distinct().sorted()
    require(codes.size <= ALLOWLIST_MAX) { "allowlist longer than $ALLOWLIST_MAX" }
    // Zeros go after the sorted codes, as in [2119, 0, 0, 0, 0, 0, 0, 0].
    return codes + List(ALLOWLIST_MAX - codes.size) { 0 }
}

/** Public allowlist root = poseidon8 over the padded codes. */
fun allowlistRoot(allowlist: List<String>): String =
    poseidon(8, allowlistCodes(allowlist).map { toField(it.toString()) })

/**
 * Build the name-keyed prover input map for the compliance_gate circuit. Every value is canonically
 * reduced into the field; the country and allowlist codes are already far below the modulus, so they
 * pass through unchanged.
 */
fun honkInputs(w: HonkWitness, p: HonkPolicy): JSONObject {
    // The same padded list backs both the private allowlist array and, through allowlistRoot, the
    // public root.
    val allowlistCodes = allowlistCodes(p.allowlist)
    return JSONObject()
        .put("live_commitment", toField(w.liveCommitment))
        .put("res_commitment", toField(w.resCommitment))
        .put("min_score_bps", toField(p.minScoreBps.toString()))
        .put("allowlist_root_pub", allowlistRoot(p.allowlist))
        .put("now", toField(p.now.toString()))
        .put("score_bps", toField(w.liveScoreBps.toString()))
        .put("live_expires", toField(w.liveExpires.toString()))
        .put("live_salt", toField(w.liveSalt))
        .put("res_country", toField(countryToCode(w.country).toString()))
        .put("res_expires", toField(w.resExpires.toString()))
        .put("res_salt", toField(w.resSalt))
        .put("subject", toField(w.subject))
        .put("allowlist", JSONArray(allowlistCodes.map { toField(it.toString()) }))
}

/** Up to the first five public inputs, as 0x-prefixed 32-byte words. */
fun circuitPublicInputs(packed: JSONArray): List<String> {
    // Fewer than five entries give a shorter list, and values longer than 64 hex digits are not
    // truncated.
    val n = minOf(5, packed.length())
    return (0 until n).map { i ->
        "0x" + (packed.getString(i).removePrefix("0x")).padStart(64, '0')
    }
}

/**
 * Derive the `compliance_gate` proof via the native prover from the circuit JSON [circuitJson].
 */
fun proveComplianceGate(circuitJson: String, w: HonkWitness, p: HonkPolicy): JSONObject {
    val inputs = honkInputs(w, p)
    // The native bridge takes a JSON string; pass the name-keyed witness object through.
    val native = honkProveNative(circuitJson, inputs.toString())
    // The returned object holds the submitted inputs alongside the prover output, tagged with mode
    // honk.
    return JSONObject()
        .put("inputs", inputs)
        .put("native", native)
        .put("mode", "honk")
}
