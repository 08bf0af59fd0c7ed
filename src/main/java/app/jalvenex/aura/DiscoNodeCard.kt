package app.jalvenex.aura

// A node entry: its name, address, members, the love/care/livelihood readouts
// and whether it has governance.
data class DiscoNodeCard(
    val name: String,
    val address: String,
    val members: String,
    val love: String,
    val care: String,
    val livelihood: String,
    val governance: Boolean,
)
