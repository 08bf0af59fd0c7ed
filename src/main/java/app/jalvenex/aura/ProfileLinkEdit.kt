/*
 * Holds one profile link edit: current and original href, plus removed and new flags.
 */
package app.jalvenex.aura

data class ProfileLinkEdit(
    val attrKey: String,
    val type: String,
    val slot: String,
    val label: String,
    val href: String,
    val originalHref: String,
    val removed: Boolean = false,
    val isNew: Boolean = false,
)
