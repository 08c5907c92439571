/*
 * Renders one row of a lazy list, showing the item at the given index as text on a rounded,
 * faintly tinted card, with a restaurant icon before it and a chevron after it. The class is
 * itself a composable function of (LazyItemScope, Int). It can therefore be passed where item
 * content is expected. It keeps the item list and looks the item up by index on each call.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.Inter
import fr.fendaro.togezer.ui.theme.LatteGold
import fr.fendaro.togezer.ui.theme.SilverMist
import fr.fendaro.togezer.ui.theme.SoftWhite

public class EventDetailItemContent(
    private val items: List<Any?>
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  public override operator fun invoke(scope: LazyItemScope, index: Int) {
    // The element must be a String and index must be within items, or this throws a
    // ClassCastException or an IndexOutOfBoundsException.
    val category = items[index] as String
    // The 3.dp vertical padding on each card leaves a 6.dp gap between neighbouring cards, and
    // white at 4% alpha gives only a slight tint.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 3.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color.White.copy(alpha = 0.04f)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
         // Both icons pass a null contentDescription, so screen readers skip them as decoration.
         Icon(
             imageVector = Icons.Outlined.Restaurant,
             contentDescription = null,
             tint = LatteGold,
             modifier = Modifier.size(18.dp)
         )
         Spacer(Modifier.width(12.dp))
         // weight(1f) gives the text all the width left after the icons and spacer, which pushes
         // the chevron to the right edge.
         Text(
             text = category,
             color = SoftWhite,
             fontFamily = Inter,
             fontSize = 14.sp,
             fontWeight = FontWeight.Medium,
             modifier = Modifier.weight(1f)
         )
         Icon(
             imageVector = Icons.Outlined.ChevronRight,
             contentDescription = null,
             tint = SilverMist.copy(alpha = 0.5f),
             modifier = Modifier.size(16.dp)
         )
        }
    }
  }
}
