package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import fr.fendaro.togezer.data.trouvable.Macarons

/**
 * Draws the participant at a given index, looking up that participant's badges by firebaseUID.
 */
class ParticipantItemContent(
    private val items: List<ParticipantUI>,
    private val macaronsParticipants: Map<String, Macarons?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val participant = items[index]
        // A missing map entry and a stored null both pass null to ParticipantRow.
        val macarons = macaronsParticipants[participant.firebaseUID]
        ParticipantRow(participant, macarons)
    }
}
