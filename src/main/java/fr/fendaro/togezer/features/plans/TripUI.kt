package fr.fendaro.togezer.features.plans

import androidx.compose.ui.graphics.Color

/**
 * Data class pour l'UI
 */
data class TripUI(
    val id: String,
    val title: String,
    val startDate: String,
    val endDate: String,
    val destination: String?,
    val membersCount: Int,
    val gradientColors: List<Color>
)
