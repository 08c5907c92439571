package fr.fendaro.togezer.features.cdc

import fr.fendaro.togezer.ui.components.GuestGateController
import fr.fendaro.togezer.ui.components.GuestGateReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bascule le like d'un coup de cœur une fois le GuestGate franchi.
 */
internal class CDCFeedLikeAction(private val guestGate: GuestGateController, private val scope: CoroutineScope, private val cdc: CoupDeCoeur) : () -> Unit {
    override fun invoke() {
        // The like toggle launches only if the guest gate lets the user through; otherwise nothing
        // happens here.
        guestGate.require(GuestGateReason.Engage) {
            scope.launch { CDCService.toggleLike(cdc.id) }
        }
    }
}
