package fr.fendaro.togezer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.People
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import fr.fendaro.togezer.features.community.CommunityManager

import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint

// ── All tab destinations ──────────────────────────────────────────────────────
sealed class Tab(
    val route: String,
    private val libelleParDefaut: String,
    val icon: ImageVector,
    val color: Color,
    // Clé de vocabulaire associée à l'onglet.
    val vocabKey: String,
) {
    /** Le mot de la communauté ou de la langue affichée ([CommunityManager.vocab]) ; le libellé donné si la clé n'y est pas. */
    val label: String get() = CommunityManager.vocab(vocabKey).takeUnless { it == vocabKey } ?: libelleParDefaut

    /**
     * The vocabulary key need not match the route: this tab routes as "plans" but looks up
     * "event".
     */
    data object Plans  : Tab("plans",  "Plans",  Icons.Default.CalendarMonth, TogezerGold, "event")
    data object Potes  : Tab("potes",  "Potes",  Icons.Default.People,        TogezerCyan, "potes")
    /**
     * The label and vocabulary key are singular ("Spot", "spot") while the route is plural
     * "spots", so a route can't be derived from either.
     */
    data object Spots  : Tab("spots",  "Spot",   Icons.Default.Map,           TogezerMint, "spot")
}
