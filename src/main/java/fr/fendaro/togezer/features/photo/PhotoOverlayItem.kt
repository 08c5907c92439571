package fr.fendaro.togezer.features.photo

import java.util.UUID

/**
 * Élément superposé à la photo (texte, sticker ou badge), avec sa position,
 * sa transformation et son style (couleur + police).
 */
data class PhotoOverlayItem(
    val id: String = UUID.randomUUID().toString(),
    val kind: OverlayKind,
    var text: String,

    // === Position / transform ===
    var offsetX: Float = 0f,
    var offsetY: Float = 0f,
    var scale: Float = 1f,
    var rotationDeg: Float = 0f,

    // === Style ===
    var color: Long = 0xFFFFFFFF,
    var fontSize: Float = 24f,
    var fontWeightVal: Int = 700,
) {
    /**
     * Each item gets a fresh random id unless one is passed. Equality covers the mutable fields
     * too, so moving or restyling an item changes its hash.
     */
    enum class OverlayKind { Text, Sticker, Badge }
}
