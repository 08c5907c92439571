/*
 * Shows one feed pulse as a PulseCard and gives it a click handler. Once the guest gate lets the
 * handler through, it starts a like toggle for that pulse in a coroutine.
 */
package fr.fendaro.togezer.features.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.fendaro.togezer.ui.components.GuestGateController
import fr.fendaro.togezer.ui.components.GuestGateReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Renders one pulse of the feed; liking goes through the guest gate first.
class PulseFeedItemsContent(
    private val items: List<PulseItem>,
    private val guestGate: GuestGateController,
    private val coroutineScope: CoroutineScope,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
                        // The handler is remembered against the gate, the scope and the item, so
                        // recompositions reuse the same lambda until one of them changes.
                        PulseCard(
                            item,
                            remember(guestGate, coroutineScope, item) {
                                {
                                    guestGate.require(
                                        GuestGateReason.Engage
                                    ) {
                                        // Launching on the passed scope keeps the click handler
                                        // from blocking and ties the like request to that scope's
                                        // lifetime.
                                        coroutineScope.launch {
                                            PulseService.toggleLike(item.id)
                                        }
                                    }
                                }
                            }
                        )
    }

}
