/*
 * Renders one row of a lazy list of EventUI. For the given index it takes the event and builds a
 * click callback that the composer remembers, then passes both to EventCard. The callback is
 * rebuilt only when onEventTap or the event instance changes, so recomposing with the same inputs
 * reuses the same lambda. When the change flags show nothing changed and the composer agrees, the
 * whole row is skipped.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import fr.fendaro.togezer.ui.components.compose

class PlansScreenKtRappelContentLambda418Lambda417InlinedItemsDefault4(
  private val items: List<EventUI>,
  private val onEventTap: (EventUI) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Bits 4/2 : scope modifié ou non ; bits 32/16 : index modifié ou non.
    var dirty = changed
    if (changed and 6 == 0) {
      // The composer is asked only when the caller has left the scope bits unset (changed & 6 ==
      // 0).
      dirty = (if (composer.changed(scope)) 4 else 2) or changed
    }
    if (changed and 0x30 == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // Skipping is allowed only when the masked flags equal exactly 0x92, which requires both scope
    // and index to be unchanged.
    if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          802480018,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
        )
      }
      // Throws IndexOutOfBoundsException if index falls outside items.
      val event = items[index]
      composer.startReplaceGroup(-1387469187)
      sourceInformation(composer, "CN(it)*795@44851L21,795@44837L35:PlansScreen.kt#2s3s3b")
      sourceInformationMarkerStart(composer, 647980024, "CC(remember):PlansScreen.kt#9igjgp")
      // changedInstance compares by identity, so a new but equal event still rebuilds the
      // callback.
      val invalid = composer.changed(onEventTap) or composer.changedInstance(event)
      var remembered = composer.rememberedValue()
      if (invalid || remembered == Composer.Empty) {
        remembered = { onEventTap(event) }
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      sourceInformationMarkerEnd(composer)
      composer.compose { EventCard(event, onClick) }
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
