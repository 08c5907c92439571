/*
 * Renders one cell of a lazy sticker list. The string at the given index is drawn as large text in
 * a 48dp tile, and tapping the tile passes that same string to the selection callback.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class StickerToolbarItemContent(
  private val items: List<String>,
  private val onSelect: (String) -> Unit,
) {
  @Composable
  fun LazyItemScope.Item(index: Int) {
    // Reads the sticker by position, so index must lie within items, or the lookup throws.
    val s = items[index]
    Box(
      contentAlignment = Alignment.Center,
      modifier = Modifier
        .size(48.dp)
        .clickable { onSelect(s) }
        .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(8.dp)),
    ) {
      Text(s, fontSize = 28.sp)
    }
  }
}
