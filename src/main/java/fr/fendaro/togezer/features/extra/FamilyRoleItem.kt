/*
 * Draws one role tile tinted by a selection state it shares with other tiles, and writes that
 * state on click.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerCyan

// Item of the role list: a tile that makes its role the selected one when clicked.
@Composable
internal fun LazyItemScope.FamilyRoleItem(
    items: List<FamilyRole>,
    index: Int,
    selectedRole: MutableState<FamilyRole?>,
) {
    val role = items[index]
    // A null selection marks no tile, and any role equal to the selected one shows as selected.
    val isSelected = role == selectedRole.value
    val shape = RoundedCornerShape(10.dp)
    // Selected tiles are cyan at 20% opacity, others white at 5%.
    val bgColor = if (isSelected) TogezerCyan.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.05f)
    // Writing the shared state recomposes every tile that reads it, which moves the tint to this
    // tile.
    Surface(
        modifier = Modifier.clickable(onClick = {
            selectedRole.value = role
        }),
        shape = shape,
        color = bgColor,
    ) {
        RoleSurfaceContent(role = role, isSelected = isSelected)
    }
}
