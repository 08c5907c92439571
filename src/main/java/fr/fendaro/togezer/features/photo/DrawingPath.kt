/*
 * One drawn stroke as an ordered list of points with a color and width; each instance gets a
 * random UUID string id unless one is passed.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.ui.geometry.Offset
import java.util.UUID

data class DrawingPath(
    val id: String = UUID.randomUUID().toString(),
    val points: List<Offset>,
    val color: Long = 0xFFFFFFFF,
    val lineWidth: Float = 3f
)
