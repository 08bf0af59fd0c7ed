package app.jalvenex.aura.bridge

class ApprovalQueue {
  val pending = ArrayDeque<PendingRequest>()

  fun enqueue(request: PendingRequest) {
    pending.add(request)
  }

  fun peek(): PendingRequest? = pending.firstOrNull()

  fun take(id: String): PendingRequest? {
    val found = pending.firstOrNull { it.id == id } ?: return null
    pending.remove(found)
    return found
  }
}
