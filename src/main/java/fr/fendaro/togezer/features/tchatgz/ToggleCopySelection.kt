package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

/** Sélection d'un message pour la copie. Retire le message s'il est déjà
 *  sélectionné, sinon l'ajoute. */
class ToggleCopySelection(
    private val msg: TchatGZMessage,
    private val copieSelectionState: MutableState<Set<String>>
) : () -> Unit {
    /**
     * Toggles by id, not by instance, so another copy of the same message matches. A new set is
     * assigned so state observers see the change.
     */
    override fun invoke() {
        val contains = copieSelectionState.value.contains(msg.id)
        copieSelectionState.value =
            if (contains) copieSelectionState.value - msg.id
            else copieSelectionState.value + msg.id
    }
}
