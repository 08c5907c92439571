/*
 * Groups an icon string, a label Int and a color for one action.
 */
package fr.fendaro.togezer.features.spots

import androidx.compose.ui.graphics.Color

internal data class MapAction(
    val icon: String,
    val label: Int,
    val color: Color
)
