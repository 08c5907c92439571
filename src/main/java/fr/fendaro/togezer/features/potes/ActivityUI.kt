package fr.fendaro.togezer.features.potes

import androidx.compose.ui.graphics.Color

/**
 * Data class pour l'UI
 */
data class ActivityUI(
    val id: String,
    val authorName: String,
    val initial: String,
    val avatarColor: List<Color>,
    val text: String,
    val time: String,
    val emoji: String
)
