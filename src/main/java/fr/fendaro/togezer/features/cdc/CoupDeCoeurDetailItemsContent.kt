/*
 * Draws the string at a given index of a tag list as a bold hashtag chip in mint text, with a
 * rounded background tinted mint at 15% alpha. The chip's look is fixed, so only the list contents
 * vary between entries.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerMint

class CoupDeCoeurDetailItemsContent(
  private val items: List<String>,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, otherwise the list lookup throws; an empty list therefore
    // admits no valid index.
    val tag = items[index]
    // The tag is shown with a '#' prefix, so "cinema" displays as "#cinema".
    Text(
      text = "#$tag",
      modifier = Modifier
        .background(color = TogezerMint.copy(alpha = 0.15f),
            shape = RoundedCornerShape(12.dp))
        .padding(horizontal = 10.dp, vertical = 4.dp),
      color = TogezerMint,
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold
    )
  }
}
