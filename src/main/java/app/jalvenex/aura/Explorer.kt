/*
 * Builds explorer links for transaction hashes, accounts and blocks, and returns an empty string
 * when the input is unusable. It also renders text so that every explorer URL inside it becomes a
 * tappable link. An empty result works with withExplorer, which then leaves the text unchanged.
 */
package app.jalvenex.aura

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.TextUnit

/** Paseo Asset Hub block explorer. */
const val PASEO_EXPLORER = "https://assethub-paseo.subscan.io"

/**
 * Trims the hash and accepts it only with a 0x prefix and at least 66 characters; longer values
 * still pass, and shorter ones give an empty string.
 */
fun explorerTx(hash: String): String {
    val trimmed = hash.trim()
    return if (trimmed.startsWith("0x") && trimmed.length >= 66) "$PASEO_EXPLORER/tx/$trimmed" else ""
}

/**
 * Uses the same check as explorerTx, with a 42-character minimum.
 */
fun explorerAccount(address: String): String {
    val trimmed = address.trim()
    return if (trimmed.startsWith("0x") && trimmed.length >= 42) "$PASEO_EXPLORER/account/$trimmed" else ""
}

/**
 * Zero or negative block numbers give an empty string.
 */
fun explorerBlock(block: Long): String =
    if (block > 0) "$PASEO_EXPLORER/block/$block" else ""

/** Appends the explorer link on its own line unless it is blank or already in the text. */
fun withExplorer(text: String, url: String): String =
    if (url.isBlank() || text.contains(url)) text else "$text\n$url"

/** Shows the text with every Paseo explorer URL rendered as an underlined link in the primary color. */
@Composable
fun ChainText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = CiGo.onSurface,
    fontSize: TextUnit = TextUnit.Unspecified,
) {
    val blue = TextLinkStyles(SpanStyle(color = CiGo.primary, textDecoration = TextDecoration.Underline))
    val annotated = buildAnnotatedString {
        var cursor = 0
        // Each match runs to the next whitespace, so punctuation stuck to a URL becomes part of
        // the link.
        Regex("""https://assethub-paseo\.subscan\.io/\S+""").findAll(text).forEach { match ->
            append(text.substring(cursor, match.range.first))
            withLink(LinkAnnotation.Url(match.value, blue)) { append(match.value) }
            cursor = match.range.last + 1
        }
        if (cursor < text.length) append(text.substring(cursor))
    }
    Text(annotated, modifier, color, fontSize)
}
