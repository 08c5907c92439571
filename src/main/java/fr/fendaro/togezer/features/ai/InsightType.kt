/*
 * Defines the fixed set of insight kinds, each with an emoji, a display label and a theme accent
 * colour. The companion lookup turns a raw string back into one of them. Both the name and the
 * label are accepted, so either form round-trips.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.ui.theme.TogezerCoral
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerTeal
import fr.fendaro.togezer.ui.theme.TogezerViolet
import fr.fendaro.togezer.ui.theme.TogezerYellow

enum class InsightType(val emoji: String, val label: String, val accent: Color) {
    REWIND("📅", "Rewind", TogezerViolet),
    SPARK("⚡", "Spark", TogezerCoral),
    GHOST("👻", "Ghost Detector", TogezerYellow),
    CHRONICLE("📸", "Chronicle", TogezerTeal),
    BUDGET("💰", "Budget", TogezerMint),
    DEJA_VU("🔮", "Déjà Vu", TogezerCyan),
    /**
     * Accent colours repeat: ARBITRE shares violet with REWIND and SPLIT shares teal with
     * CHRONICLE, so a colour alone cannot identify a type.
     */
    ARBITRE("⚖️", "Arbitre", TogezerViolet),
    SPLIT("🧮", "Split Oracle", TogezerTeal);

    companion object {
        // Matches on the enum name or the display label, ignoring case; unknown values fall back to REWIND.
        fun from(raw: String): InsightType =
            entries.firstOrNull {
                // Entries are checked in declaration order, so "ghost detector" and "GHOST" both
                // resolve to GHOST.
                it.name.equals(raw, ignoreCase = true) || it.label.equals(raw, ignoreCase = true)
            } ?: REWIND
    }
}
