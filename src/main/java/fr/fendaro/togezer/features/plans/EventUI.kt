package fr.fendaro.togezer.features.plans

import androidx.compose.ui.graphics.Color

/**
 * Modèle d'affichage d'un Event.
 */
data class EventUI(
    val id: String,
    val title: String,
    val date: String,           // format affichage
    val location: String?,
    val membersCount: Int,
    val status: EventStatus,
    val gradientColors: List<Color>,
    val isOutdoor: Boolean = false,
    val rawTimestamp: Long = 0L
)
