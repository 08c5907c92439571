/*
 * Draws one place row in a lazy list: the name above the address in a weighted column, and a close
 * icon that removes the place from the shared places state. Each item is a Pair of name and
 * address. The row reads the items list given at construction, while removal writes to
 * placesState, so the two must stay in step for each index to point at the right place.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

/** Lazy list row for one place (name, address) with a button that removes it. */
class NTEditPlaceItem(
    private val items: List<Pair<String, String>>,
    private val placesState: MutableState<List<Pair<String, String>>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or the lookup throws; first is the name and second the
        // address.
        val name = items[index].first
        val address = items[index].second
        val placeShape = RoundedCornerShape(8.dp)
        val placeColor = Color.White.copy(alpha = 0.04f)

        // The click lambda captures these locals, so the removal matches the name composed for
        // this row.
        val nameRef = name
        val mutableState = placesState
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = placeShape,
            color = placeColor
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // weight(1f) lets the text column take the width left over, which keeps the close
                // icon at the row's end.
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.weight(1f)
                ) {
                    androidx.compose.material3.Text(
                        text = name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = TogezerWhite
                    )
                    androidx.compose.material3.Text(
                        text = address,
                        style = MaterialTheme.typography.labelSmall,
                        color = TogezerTextSecondary
                    )
                }
                // Removal matches on name only and ignores the address: from [("A","x"),
                // ("A","y"), ("B","z")], a click on either "A" row leaves only ("B","z").
                androidx.compose.material3.Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Retirer",
                    modifier = Modifier
                        .size(16.dp)
                        .clickable { mutableState.value = mutableState.value.filter { currentValue -> nameRef != currentValue.first } },
                    tint = TogezerTextSecondary
                )
            }
        }
    }
}
