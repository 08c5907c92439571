/*
 * Describes one wall item: its type, author, position, content, and an optional color string and
 * scale.
 */
package fr.fendaro.togezer.features.social

data class WallElement(
    val id: String,
    val type: String,
    val authorName: String,
    val x: Double,
    val y: Double,
    val content: String,
    val color: String?,
    val scale: Double?
)
