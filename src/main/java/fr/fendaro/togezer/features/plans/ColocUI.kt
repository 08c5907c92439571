/*
 * Immutable display values: identifier, name, member count, balance and color.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.ui.graphics.Color

data class ColocUI(
    val id: String,
    val name: String,
    val membersCount: Int,
    val balance: Double,
    val color: Color
)
