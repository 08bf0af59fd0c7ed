/*
 * Groups a profile's title, bio, page JSON and editable link list.
 */
package app.jalvenex.aura

import org.json.JSONObject

data class ParsedProfile(
    val title: String,
    val bio: String,
    val page: JSONObject,
    val links: List<ProfileLinkEdit>,
)
