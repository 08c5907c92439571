/*
 * Defines the event categories, each with an emoji, a French label and a theme colour, and turns
 * stored text back into a category.
 */
package fr.fendaro.togezer.features.happening

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * Several categories share a colour, so the colour alone cannot identify a category.
 */
enum class HappeningCategory(
    val emoji: String,
    val labelFR: String,
    val color: Color,
) {
    ART("🎨", "Art", TogezerPink),
    SPORT("⚽", "Sport", TogezerMint),
    MUSIC("🎵", "Musique", TogezerPink),
    SOLIDARITY("🤝", "Solidarité", TogezerGold),
    FUN("🎉", "Fun", TogezerGold),
    CULTURE("🏛️", "Culture", TogezerCyan),
    NATURE("🌿", "Nature", TogezerCyan),
    FOOD("🍷", "Gastronomie", TogezerGold),
    WELLNESS("🧘", "Bien-être", TogezerCyan),
    THEATER("🎭", "Théâtre", TogezerCyan),
    COSTUME("🎃", "Déguisé", TogezerGold),
    DANCE("💃", "Danse", TogezerPink),
    ;

    companion object {
        // Unknown or missing values fall back to FUN
        fun from(raw: String): HappeningCategory {
            // Lowercases the constant's name but not the input, so "sport" gives SPORT while
            // "Sport" or "SPORT" gives FUN.
            return entries.firstOrNull { it.name.lowercase() == raw } ?: FUN
        }
    }
}
