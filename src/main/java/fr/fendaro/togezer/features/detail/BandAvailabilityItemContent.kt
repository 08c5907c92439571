/*
 * Builds the card for one day of a lazy list: each member's slot for that day is sorted into
 * available and busy name lists, the current user's own slot is read, and the card is tinted mint
 * when available members outnumber busy ones, before everything goes to
 * BandAvailabilityDayContent.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.CoroutineScope

/** Contenu d'un item : carte des disponibilités d'un jour. */
class BandAvailabilityItemContent(
    private val items: List<DayAvailability>,
    private val myUid: String?,
    private val allSlots: State<Map<String, Map<String, String>>>,
    private val scope: CoroutineScope,
    private val bandId: String,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index lies outside items.
        val day = items[index]
        val available = mutableListOf<String>()
        val busy = mutableListOf<String>()
        // Each member map pairs day keys with "available" or "busy" and may hold "displayName";
        // any other value or a missing day lands in neither list.
        allSlots.value.forEach { (uid, slots) ->
            val slot = slots[day.dayKey]
            if (slot == "available") available.add(slots["displayName"] ?: uid.take(6))
            else if (slot == "busy") busy.add(slots["displayName"] ?: uid.take(6))
        }
        val mySlot = myUid?.let { allSlots.value[it]?.get(day.dayKey) }.orEmpty()
        // For example, 2 available against 1 busy highlights the card, while 2 against 2 does not.
        val highlight = available.size > busy.size && available.isNotEmpty()
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (highlight) TogezerMint.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.04f),
        ) {
            BandAvailabilityDayContent(
                available = available,
                busy = busy,
                day = day,
                highlight = highlight,
                mySlot = mySlot,
                scope = scope,
                bandId = bandId,
                context = context,
            )
        }
    }
}
