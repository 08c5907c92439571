package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import fr.fendaro.togezer.data.trouvable.Macarons

// Affiche la ligne d'un participant avec ses macarons (éventuellement absents), cherchés par firebaseUID
internal class ParticipantItemContent(
    private val items: List<Any?>,
    private val macarons: Map<String, Macarons>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Every item in this list must be a ParticipantUI, or the cast throws.
        val ui = items[i] as ParticipantUI
        // Participants without a UID, or without an entry in the map, get null macarons.
        ParticipantRow(ui = ui, macarons = macarons[ui.firebaseUID])
    }
}
