/*
 * Renders one row of a lazy player list: an initial badge, the player's name and a remove button.
 * The row reads the player at index from items. The remove button hands that same player to
 * onRemove, so the caller decides how the list changes. The styling uses the SurfaceDark and
 * TogezerViolet theme colors.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerViolet

@Composable
fun LazyItemScope.GameSetupItem(
    items: List<GamePlayer>,
    index: Int,
    onRemove: (GamePlayer) -> Unit,
) {
    // index must be within the bounds of items, and the fetched player feeds the badge, the name
    // text and the remove callback.
    val player = items[index]
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(SurfaceDark)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(TogezerViolet.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the first character of the name, so "Mia" gives "M"; an empty name makes
            // first() throw NoSuchElementException.
            Text(
                player.name.first().toString(),
                color = TogezerViolet,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name all the width left after the badge and spacer, which keeps the
        // remove button at the end of the row.
        Text(
            player.name,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 14.sp,
        )
        IconButton(
            onClick = { onRemove(player) },
            modifier = Modifier.size(28.dp),
        ) {
            RemovePlayerIcon()
        }
    }
}
