/*
 * Bundles what one weather result shows: symbol, whole-number temperature, text and colour.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.ui.graphics.Color

data class WeatherSummary(
    val emoji: String,
    val temp: Int,
    val description: String,
    val color: Color
)
