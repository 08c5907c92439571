/*
 * Renders one badge of a lazy text-toolbar list as a small rounded mint chip with white semibold
 * text. Tapping the chip passes the badge string to the add callback.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.ui.theme.TogezerMint

class TextToolbarBadgeItem(
  private val items: List<String>,
  private val onAddBadge: (String) -> Unit,
) {
  @Composable
  fun LazyItemScope.Item(index: Int) {
    // Reads the badge by position, so index must lie within items.
    val badge = items[index]
    Box(
      contentAlignment = Alignment.TopStart,
      modifier = Modifier
        .clickable { onAddBadge(badge) }
        .background(TogezerMint.copy(alpha = 0.2f), RoundedCornerShape(16.dp))
        .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
      Text(
        text = badge,
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }
  }
}
