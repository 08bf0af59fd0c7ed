/*
 * Declares ActionRunner, which holds two private immutable data records: one for a planned action
 * and one for a vote gate.
 */
package app.jalvenex.aura.protocol

import java.math.BigInteger

class ActionRunner {

    /**
     * value is a BigInteger, so amounts beyond Long range stay exact.
     */
    private data class Planned(
        val label: String,
        val to: String,
        val data: String,
        val value: BigInteger,
        val valueKind: String = "protocol",
    )

    /**
     * caso defaults to "general", while the other optional strings default to empty.
     */
    private data class VoteGate(
        val schemaKey: String,
        val eligible: Boolean,
        val credHash: String,
        val place: String = "",
        val org: String = "",
        val node: String = "",
        val caso: String = "general",
        val orden: String = "",
        val porque: String = "",
    )

}
