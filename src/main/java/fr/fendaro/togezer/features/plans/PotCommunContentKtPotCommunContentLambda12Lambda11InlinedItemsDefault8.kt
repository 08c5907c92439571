/*
 * Renders one cagnotte row of a lazy list. The item at index goes to CagnotteRow with a remembered
 * click handler that passes the cagnotte's id to onCagnotteTap. The handler object is kept across
 * recompositions and is rebuilt only when onCagnotteTap or the cagnotte compares as changed. When
 * the scope and index flags show nothing changed and the composer agrees, the row is skipped.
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

class PotCommunContentKtPotCommunContentLambda12Lambda11InlinedItemsDefault8(
  private val items: List<CagnotteUI>,
  private val onCagnotteTap: (String) -> Unit,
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
      dirty = (if (composer.changed(scope)) 4 else 2) or changed
    }
    if (changed and 0x30 == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // The first argument is false only when the masked flags equal 0x92, which includes scope and
    // index both unchanged.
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
      val cagnotte = items[index]
      composer.startReplaceGroup(-1256402716)
      sourceInformation(composer, "CN(cagnotte)*101@3788L30,101@3758L61:PotCommunContent.kt#2s3s3b")
      sourceInformationMarkerStart(composer, -1148906848, "CC(remember):PotCommunContent.kt#9igjgp")
      // Equality rather than identity decides this, so an equal new cagnotte keeps the previous
      // handler and its captured cagnotte.
      val invalid = composer.changed(onCagnotteTap) or composer.changed(cagnotte)
      var remembered = composer.rememberedValue()
      if (invalid || remembered == Composer.Empty) {
        remembered = PotCommunContentKtPotCommunContent2171(onCagnotteTap, cagnotte)
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      sourceInformationMarkerEnd(composer)
      composer.compose { CagnotteRow(cagnotte, onClick) }
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
