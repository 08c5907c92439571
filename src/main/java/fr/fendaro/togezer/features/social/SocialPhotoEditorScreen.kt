/*
 * Holds fixed option lists for photo styling: named colour-matrix filters, emoji stickers, caption
 * badges and a colour palette.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * Four rows of five floats: each row's diagonal 1 passes its channel through unchanged, and the
 * fifth column adds no offset.
 */
private val IDENTITY = floatArrayOf(
    1f, 0f, 0f, 0f, 0f,
    0f, 1f, 0f, 0f, 0f,
    0f, 0f, 1f, 0f, 0f,
    0f, 0f, 0f, 1f, 0f,
)

/**
 * Each filter pairs an id, a display label and such a matrix; read as a colour matrix, Vivid turns
 * a channel of 100 into 1.3*100+10 = 140, and N&B weights sum to 0.99, so white 255 becomes about
 * 252.
 */
val FILTERS = listOf(
    PhotoFilter("original", "Original", IDENTITY),
    PhotoFilter("vivid", "Vivid", floatArrayOf(
        1.3f, 0f, 0f, 0f, 10f,
        0f, 1.3f, 0f, 0f, 10f,
        0f, 0f, 1.3f, 0f, 10f,
        0f, 0f, 0f, 1f, 0f,
    )),
    PhotoFilter("soft", "Doux", floatArrayOf(
        1f, 0.05f, 0.05f, 0f, 15f,
        0.05f, 1f, 0.05f, 0f, 15f,
        0.05f, 0.05f, 1f, 0f, 15f,
        0f, 0f, 0f, 1f, 0f,
    )),
    PhotoFilter("dramatic", "Dramatique", floatArrayOf(
        1.4f, 0f, 0f, 0f, -20f,
        0f, 1.4f, 0f, 0f, -20f,
        0f, 0f, 1.4f, 0f, -20f,
        0f, 0f, 0f, 1f, 0f,
    )),
    PhotoFilter("warm", "Chaud", floatArrayOf(
        1.2f, 0.1f, 0f, 0f, 10f,
        0f, 1.05f, 0f, 0f, 5f,
        0f, 0f, 0.9f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )),
    PhotoFilter("cool", "Froid", floatArrayOf(
        0.9f, 0f, 0f, 0f, 0f,
        0f, 1f, 0.1f, 0f, 5f,
        0f, 0f, 1.2f, 0f, 15f,
        0f, 0f, 0f, 1f, 0f,
    )),
    PhotoFilter("bw", "N&B", floatArrayOf(
        0.33f, 0.33f, 0.33f, 0f, 0f,
        0.33f, 0.33f, 0.33f, 0f, 0f,
        0.33f, 0.33f, 0.33f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )),
    PhotoFilter("vintage", "Vintage", floatArrayOf(
        0.9f, 0.2f, 0.1f, 0f, 20f,
        0.1f, 0.8f, 0.1f, 0f, 10f,
        0.1f, 0.1f, 0.7f, 0f, 5f,
        0f, 0f, 0f, 1f, 0f,
    )),
    PhotoFilter("fade", "Fade", floatArrayOf(
        0.85f, 0.05f, 0.05f, 0f, 30f,
        0.05f, 0.85f, 0.05f, 0f, 30f,
        0.05f, 0.05f, 0.85f, 0f, 30f,
        0f, 0f, 0f, 1f, 0f,
    )),
    PhotoFilter("chrome", "Chrome", floatArrayOf(
        1.4f, 0.1f, 0f, 0f, 0f,
        0f, 1.3f, 0.1f, 0f, 0f,
        0f, 0f, 1.5f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )),
)

/**
 * Sixteen emoji; some, such as the heart, carry a variation selector, so one sticker can span more
 * than one code point.
 */
val STICKERS = listOf(
    "🔥", "❤️", "🎉", "⭐", "💜",
    "😂", "🥳", "✨", "🌈", "🏖️",
    "🚀", "🍕", "🎵", "👑", "💯", "🦋",
)

/**
 * Preset caption texts, each ending in an emoji.
 */
val BADGES = listOf(
    "Week-end entre potes 🏖️",
    "Road Trip 🚗",
    "Best Team 💜",
    "Soirée de folie 🎉",
    "On the road 🛤️",
    "Chef's kiss 🍽️",
    "Squad Goals 🤝",
    "Moment parfait ✨",
)

/**
 * Eight swatches, white first and the rest from the theme; mint and cyan appear twice, so the list
 * holds six distinct colours.
 */
val PALETTE = listOf(
    Color.White, TogezerPink, TogezerMint, TogezerCyan, TogezerGold,
    Error, TogezerMint, TogezerCyan,
)
