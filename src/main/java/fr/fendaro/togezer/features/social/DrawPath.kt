package fr.fendaro.togezer.features.social

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

// ── DrawPath — chemin de trait ──
data class DrawPath(
    val points: List<Offset>,
    val color: Color,
    val width: Float,
)
