/*
 * Immutable display values with a current amount and an optional, nullable target.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.ui.graphics.Color

data class CagnotteUI(
    val id: String,
    val title: String,
    val current: Double,
    val target: Double?,
    val color: Color,
)
