/*
 * Keeps pending requests in arrival order; its methods lock the instance so calls run one at a
 * time.
 */
package app.jalvenex.aura.bridge

class ApprovalQueue {
  val pending = ArrayDeque<PendingRequest>()

  @Synchronized fun enqueue(request: PendingRequest) {
    pending.add(request)
  }

  @Synchronized fun peek(): PendingRequest? = pending.firstOrNull()

  @Synchronized fun take(id: String): PendingRequest? {
    // Takes the first request with that id, or returns null.
    val found = pending.firstOrNull { it.id == id } ?: return null
    pending.remove(found)
    return found
  }
}
