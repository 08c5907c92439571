/*
 * Renders one full-width, 48dp rounded button for the player at the given index of a lazy list.
 * Clicking it passes that player to onReveal, and GameRolesButtonLabel draws the label.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.ui.theme.SurfaceDark

@Composable
internal fun LazyItemScope.GameRolesItem(
    items: List<GamePlayer>,
    index: Int,
    onReveal: (GamePlayer) -> Unit,
) {
    // index must lie within items or the lookup throws, and the player read here is the one the
    // click reports.
    val player = items[index]
    Button(
        onClick = { onReveal(player) },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = SurfaceDark),
    ) {
        GameRolesButtonLabel(player = player)
    }
}
