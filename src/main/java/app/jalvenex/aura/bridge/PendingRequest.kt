/*
 * Describes one queued request from an origin: method, params, a random UUID id and an ISO-8601
 * creation instant; both wc fields default to null.
 */
package app.jalvenex.aura.bridge

import java.time.Instant
import java.util.UUID

import org.json.JSONArray

data class PendingRequest(
    val id: String = UUID.randomUUID().toString(),
    val origin: String,
    val method: String,
    val params: JSONArray = JSONArray(),
    val createdAt: String = Instant.now().toString(),
    val wcTopic: String? = null,
    val wcRequestId: Long? = null,
)
