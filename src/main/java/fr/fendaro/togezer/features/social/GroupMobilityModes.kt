/*
 * Maps a travel mode string to an emoji, a colour and a French name, each with its own fallback
 * for unknown modes (a pin emoji, grey, or the raw string). Two helpers sit alongside: one picks a
 * black or white text colour for a background, and one opens booking links.
 */
package fr.fendaro.togezer.features.social

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

// Travel modes of a group mobility plan, with the same emoji and colours as guidance/LiveMember.

internal fun modeEmoji(mode: String): String = when (mode) {
    "walking" -> "🚶"
    "bicycling" -> "🚲"
    "driving" -> "🚗"
    "transit" -> "🚃"
    "vtc" -> "🚕"
    "scooter" -> "🛴"
    else -> "📍"
}

/**
 * "vtc" has an emoji and a name but no colour of its own, so it falls to grey. Walking and cycling
 * share the mint colour.
 */
internal fun modeColor(mode: String): Color = when (mode) {
    "walking", "bicycling" -> TogezerMint
    "driving" -> TogezerCyan
    "transit" -> TogezerGold
    "scooter" -> TogezerPink
    else -> Color.Gray
}

/**
 * An unknown mode is shown as its own key, so "ferry" reads "ferry".
 */
internal fun modeName(mode: String): String = when (mode) {
    "walking" -> "À pied"
    "bicycling" -> "Vélo"
    "driving" -> "Voiture"
    "transit" -> "Transports en commun"
    "vtc" -> "VTC"
    "scooter" -> "Trottinette"
    else -> mode
}

/** Black text on a light background, white on a dark one. */
internal fun readableContentColor(background: Color): Color = if (background.luminance() > 0.5f) Color.Black else Color.White

/** Opens a booking link in the app or browser that handles it; nothing happens when none does. */
internal fun openDeeplink(context: Context, url: String) {
    // runCatching absorbs the failure when no activity handles the link. NEW_TASK lets the call
    // work from a context that is not an activity.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
