/*
 * Draws one invitee row in a lazy list: an avatar, the name, and a close icon. Clicking the icon
 * rewrites the shared invitee state without that name. The name shown comes from the items list
 * given at construction, while removal writes to inviteesState, so the caller must keep the two in
 * step for indices to stay valid.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerTextSecondary
import fr.fendaro.togezer.ui.theme.TogezerWhite

/** Lazy list row for one invitee with a button that removes them. */
class NTEditInviteeItem(
    private val items: List<String>,
    private val inviteesState: MutableState<List<String>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws IndexOutOfBoundsException if index is past the end of items.
        val name = items[index]
        val inviteeShape = RoundedCornerShape(8.dp)
        val inviteeColor = Color.White.copy(alpha = 0.04f)

        // The click lambda captures these locals, so a click removes the name this row showed when
        // it was last composed.
        val nameRef = name
        val mutableState = inviteesState
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = inviteeShape,
            color = inviteeColor
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                InviterAvatar(name = name, isEvent = false)
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) makes the name take all width left after the avatar and spacer, which
                // pushes the close icon to the row's end.
                androidx.compose.material3.Text(
                    text = name,
                    style = MaterialTheme.typography.bodySmall,
                    color = TogezerWhite,
                    modifier = Modifier.weight(1f)
                )
                // Removal filters by equality, so every entry equal to the name goes at once: with
                // ["A", "A", "B"], one click on either "A" row leaves ["B"].
                androidx.compose.material3.Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Retirer",
                    modifier = Modifier
                        .size(16.dp)
                        .clickable { mutableState.value = mutableState.value.filter { currentValue -> nameRef != currentValue } },
                    tint = TogezerTextSecondary
                )
            }
        }
    }
}
