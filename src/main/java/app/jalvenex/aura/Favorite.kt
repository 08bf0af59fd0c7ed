package app.jalvenex.aura

/** Locally stored page bookmark. */
data class Favorite(val title: String, val url: String)
