/*
 * Draws one allergy as a full-width tappable card whose checked state comes from a shared
 * MutableState set of allergy ids. Each tap writes a new set into that state, so every composable
 * reading it recomposes. The background, border and check mark all switch on the same isSelected
 * flag.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground

// One selectable row of the allergy picker list; tapping it toggles the allergy id in the selection.
@Composable
internal fun AllergyPickerItem(
    items: List<Allergy>,
    index: Int,
    sel: MutableState<Set<String>>,
) {
    // The caller must pass an index in 0 until items.size, or get throws
    // IndexOutOfBoundsException.
    val allergy = items.get(index)
    // Selection is matched by id, so two allergies sharing an id show the same state and toggle
    // together.
    val isSelected = sel.value.contains(
        element = allergy.id
    )
    // The card tint is orange at 15% alpha when selected and white at 4% otherwise.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember<() -> Unit>(isSelected, allergy) {
                {
                    // The remember key includes isSelected, so the lambda is rebuilt whenever the
                    // flag flips and never applies a stale branch. For example, starting from
                    // {"a"}, tapping "b" gives {"a","b"} and tapping it again gives {"a"}.
                    sel.value = if (isSelected) sel.value - allergy.id else sel.value + allergy.id
                }
            }),
        shape = RoundedCornerShape(10.dp),
        color = (if (isSelected) Color(0xFFE67E22) else Color.White)
            .copy(alpha = if (isSelected) 0.15f else 0.04f),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With weight 1f, the emoji and name take all leftover width, which pushes the
            // indicator circle to the end of the row.
            Row(modifier = Modifier.weight(weight = 1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = allergy.emoji,
                    modifier = Modifier.padding(end = 10.dp),
                    fontSize = 18.sp,
                )
                Text(
                    text = allergy.name,
                    color = OnBackground,
                    fontSize = 14.sp,
                )
            }
            // The clip comes before background, so the orange fill stays circular. An unselected
            // row shows only a faint white ring.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(shape = CircleShape)
                    .background(color = if (isSelected) Color(0xFFE67E22) else Color.Transparent)
                    .border(
                        width = 1.5.dp,
                        color = if (isSelected) Color(0xFFE67E22) else Color.White.copy(
                            alpha = 0.2f,
                        ),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (isSelected) {
                    // contentDescription is null, so the check is decorative and the selection is
                    // not announced.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
