/*
 * Renders one cell of a lazy grid used to pick a player's role. The cell at an item index shows
 * that role's emoji, name and ability, and is tinted violet when it matches the player's current
 * role. Clicking the cell runs a RoleAssignAction, which writes the role into the player at index
 * within playersState and sets expandedState to false. The class takes the four-argument function
 * form of a composable grid item and forwards each call to its composable lambda.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ItemContent(
    val items: List<Any>,
    val player: BOTCPlayer,
    val violet: Color,
    val index: Int,
    val playersState: MutableState<List<BOTCPlayer>>,
    val expandedState: MutableState<Boolean>,
    val evil: Color,
    val good: Color,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    // Grid cell for one role: highlighted when it is the player's current role, clicking assigns it.
    private val content: @Composable LazyGridItemScope.(Int) -> Unit = { itemIndex ->
        val role = items.get(itemIndex) as BOTCRole
        val roleColor = if (player.role?.id == role.id) {
            violet
        } else {
            Color.White
        }
        val bgAlpha = if (player.role?.id == role.id) {
            0.2f
        } else {
            0.04f
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(roleColor.copy(alpha = bgAlpha))
                .border(
                    1.dp,
                    if (player.role?.id == role.id) {
                        violet
                    } else {
                        Color.White.copy(alpha = 0.08f)
                    },
                    RoundedCornerShape(10.dp)
                )
                .clickable(
                    onClick = remember(index, role) {
                        RoleAssignAction(playersState, index, role, expandedState)
                    }
                )
                .padding(8.dp),
        ) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The team must equal the exact string "evil" to get the evil color, and any other
                // value, including different casing, is drawn in the good color.
                Text(
                    text = "${role.emoji} ${role.name}",
                    fontSize = 12.sp,
                    color = if (role.team == "evil") evil else good,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clearAndSetSemantics(
                        remember(role) {
                            // Clearing the text's own semantics and setting only the role name
                            // means screen readers announce the name without the emoji.
                            RoleDescription(
                                role
                            )
                        }
                    )
                )
                // The ability text is cut to at most two lines.
                Text(
                    text = role.ability,
                    fontSize = 9.sp,
                    color = Color.White.copy(alpha = 0.4f),
                    maxLines = 2,
                )
            }
        }
    }

    override fun invoke(
        scope: LazyGridItemScope,
        itemIndex: Int,
        composer: Composer,
        changed: Int,
    ) {
        // A composable lambda is compiled to a function taking the composer and change flags as trailing arguments.
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        (content as Function4<LazyGridItemScope, Int, Composer, Int, Unit>)
            .invoke(scope, itemIndex, composer, changed)
    }
}
