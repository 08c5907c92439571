/*
 * Renders one row of the invitee list as a full-width, faintly translucent rounded card, and hands
 * its contents to InviteeContent together with the shared invitees state.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class InviteeItemContent(
    private val items: List<String>,
    private val invitees: MutableState<List<String>>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // This is a plain list access, so index has to lie within items or it throws.
        val invitee = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = Color.White.copy(alpha = 0.04f)
        ) {
            // Receives the shared invitees state alongside this row's name.
            InviteeContent(invitee, invitees)
        }
    }
}
