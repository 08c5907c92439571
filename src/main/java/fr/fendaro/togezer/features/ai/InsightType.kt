package fr.fendaro.togezer.features.ai

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.ui.theme.togezerCoral
import fr.fendaro.togezer.ui.theme.togezerCyan
import fr.fendaro.togezer.ui.theme.togezerMint
import fr.fendaro.togezer.ui.theme.togezerTeal
import fr.fendaro.togezer.ui.theme.togezerViolet
import fr.fendaro.togezer.ui.theme.togezerYellow

/**
 * Each type carries the emoji, display label and accent colour shown for it.
 */
enum class InsightType(val emoji: String, val label: String, val accent: Color) {
    REWIND("📅", "Rewind", togezerViolet),
    SPARK("⚡", "Spark", togezerCoral),
    GHOST("👻", "Ghost Detector", togezerYellow),
    CHRONICLE("📸", "Chronicle", togezerTeal),
    BUDGET("💰", "Budget", togezerMint),
    DEJA_VU("🔮", "Déjà Vu", togezerCyan),
    /**
     * ARBITRE shares togezerViolet with REWIND, so colour alone cannot tell them apart.
     */
    ARBITRE("⚖️", "Arbitre", togezerViolet),
    SPLIT("🧮", "Split Oracle", togezerTeal);

    companion object {
        // Matches on the enum name or the display label, ignoring case; unknown values fall back to REWIND.
        fun from(raw: String): InsightType =
            entries.firstOrNull {
                // Label matching lets "Ghost Detector" resolve to GHOST alongside "ghost"; "Déjà
                // Vu" matches only with its accents.
                it.name.equals(raw, ignoreCase = true) || it.label.equals(raw, ignoreCase = true)
            } ?: REWIND
    }
}
