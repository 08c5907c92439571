/*
 * Renders one row of a lazy list of StatusExpiry choices, with the index choosing the entry. The
 * row is highlighted when the entry equals the value in the shared MutableState, and clicks go to
 * SelectExpiryClick, which gets the same entry and state.
 */
package fr.fendaro.togezer.features.status

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.ui.components.compose
import fr.fendaro.togezer.ui.theme.TogezerViolet

@Suppress("OPT_IN_USAGE")
internal class UserStatusSheetItemContent(
    private val items: List<StatusExpiry>,
    private val selectedExpiryDelegate: MutableState<StatusExpiry>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        composer: Composer,
        changed: Int,
    ) = composer.compose {
        // p2 is the item index; items.get throws IndexOutOfBoundsException unless it is below
        // items.size.
        val expiry: StatusExpiry = items.get(p2)
        // Selection is by equality, so equal StatusExpiry values in items all show as selected.
        val selected = selectedExpiryDelegate.value == expiry
        val containerColor = if (selected) {
            TogezerViolet.copy(alpha = 0.30f)
        } else {
            Color.White.copy(alpha = 0.06f)
        }
        // Keyed on expiry, so the click handler is rebuilt only when this row shows a different
        // entry.
        val selectExpiryClick = remember(expiry) {
            SelectExpiryClick(
                selectedExpiry = expiry,
                selectedExpiryDelegate = selectedExpiryDelegate,
            )
        }
        Surface(
            modifier = Modifier.clickable(
                onClick = selectExpiryClick,
            ),
            shape = RoundedCornerShape(20.dp),
            color = containerColor,
            content = SelectedExpiryContent(
                selected = selected,
                expiry = expiry,
            ),
        )
    }
}
