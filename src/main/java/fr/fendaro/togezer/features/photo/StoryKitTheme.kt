/*
 * Lists story themes, each with a label and a primary and secondary color; several themes reuse
 * another theme's primary as their secondary.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.ui.graphics.Color

enum class StoryKitTheme(val label: String, val primary: Color, val secondary: Color) {
    Violet("Violet", Color(0xFF6C5CE7), Color(0xFF4ECDC4)),
    Corail("Corail", Color(0xFFFF6B6B), Color(0xFFFFE66D)),
    Mint("Mint", Color(0xFF4ECDC4), Color(0xFFFFFFFF)),
    Or("Or", Color(0xFFF9CB40), Color(0xFF6C5CE7)),
    Nuit("Nuit", Color(0xFF090E1F), Color(0xFF6C5CE7)),
    Blanc("Blanc", Color(0xFFFFFFFF), Color(0xFF090E1F)),
}
