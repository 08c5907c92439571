/*
 * Lists the four editing modes, each pairing a display label with a Material icon.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets the order of entries in values() and each ordinal, so reordering
 * constants changes both.
 */
enum class EditorMode(val label: String, val icon: ImageVector) {
    Filter("Filtres", Icons.Default.Tune),
    Text("Texte", Icons.Default.TextFields),
    Sticker("Stickers", Icons.Default.EmojiEmotions),
    Draw("Dessin", Icons.Default.Edit)
}
