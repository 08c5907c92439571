/*
 * Builds the content of one lazy-list item: a row for the invitee found at the given index of the
 * rendered list. The checkbox and the close button both write a new list into the shared invitees
 * state, which makes Compose recompose. Entries are matched by equality with the captured invitee,
 * so every entry equal to it is changed or removed together.
 */
package fr.fendaro.togezer.features.zen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * The index must be within the bounds of items, which is read directly and may be a different list
 * from invitees.value.
 */
private fun ZenPlanInviteeRow(
    items: List<ZenInvitee>,
    invitees: MutableState<List<ZenInvitee>>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val invitee = items[index]
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The callback is keyed on invitee: after a toggle, a copy with a new included value takes
        // its place, so the next recomposition builds a fresh callback.
        Checkbox(
            checked = invitee.included,
            onCheckedChange = remember(invitee) {
                { checked: Boolean ->
                    invitees.value = invitees.value.map { if (it == invitee) it.copy(included = checked) else it }
                }
            },
            colors = CheckboxDefaults.colors(checkedColor = TogezerMint)
        )
        // Weight 1f fills the width left between the checkbox and the close button, and excluded
        // invitees get muted text at 0.4 alpha.
        Text(
            text = invitee.name,
            modifier = Modifier.weight(1f),
            color = if (invitee.included) OnBackground else OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 14.sp
        )
        // Filtering drops each entry equal to this invitee, so the row disappears on the next
        // recomposition.
        IconButton(
            onClick = remember(invitee) {
                { invitees.value = invitees.value.filter { it != invitee } }
            },
            modifier = Modifier.size(24.dp)
        ) {
            // The 14dp icon sits inside the 24dp button, and "Retirer" is its accessibility label.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Retirer",
                tint = OnSurfaceMuted,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}
