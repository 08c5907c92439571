package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.tchatgz.DestinationsTransfert
import fr.fendaro.togezer.data.tchatgz.FiltreFil
import fr.fendaro.togezer.data.tchatgz.FiltreFilRegles
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

/** Suit la conversation du message telle que vue par l'utilisateur et
 *  applique le filtre obtenu. */
class FollowFilterAction(
    private val msg: TchatGZMessage,
    private val myUID: String,
    private val filtreState: MutableState<FiltreFil>
) : () -> Unit {
    /**
     * Replaces the whole filter with the one built from the conversation this user sees, rather
     * than merging with the current filter.
     */
    override fun invoke() {
        filtreState.value =
            FiltreFilRegles.suivre(
                DestinationsTransfert.conversationVuePar(msg, myUID)
            )
    }
}
