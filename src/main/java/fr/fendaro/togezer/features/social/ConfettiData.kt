/*
 * One confetti piece: its colour, position and size.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.ui.graphics.Color
import kotlin.random.Random

/**
 * When size is omitted, each instance draws its own value uniformly in [6, 12).
 */
internal data class ConfettiData(
    val color: Color,
    val x: Float,
    val startY: Float,    // offset Y initial
    val size: Float = Random.nextFloat() * 6f + 6f
)
