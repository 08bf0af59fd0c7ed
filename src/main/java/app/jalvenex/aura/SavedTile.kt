/*
 * Closed set of tiles: a Save tile, or a Site wrapping a Favorite.
 */
package app.jalvenex.aura

sealed interface SavedTile {
    data object Save : SavedTile
    data class Site(val favorite: Favorite) : SavedTile
}
