package fr.fendaro.togezer.features.plans

import androidx.compose.ui.graphics.Color

/**
 * Display model of an event: its title, kind with emoji, date and theme color.
 */
data class NTEventUI(
    val id: String,
    val title: String,
    val kind: String,
    val kindEmoji: String,
    val date: String,
    val themeColor: Color,
)
