/*
 * Holds a text label positioned at x and y, optionally drawn as a badge.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.ui.graphics.Color

data class TextOverlay(
    val text: String,
    val x: Float,
    val y: Float,
    val color: Color,
    val isBadge: Boolean = false
)
