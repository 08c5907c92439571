/*
 * Draws one row of the mention list for the candidate at index: a 30 dp avatar, a 10 dp gap, then
 * the name in white semibold 13 sp text. Tapping anywhere on the row hands that candidate to
 * onPick.
 */
package fr.fendaro.togezer.features.tchatgz

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.components.AvatarUID

@Composable
internal fun LazyItemScope.MentionPickerItem(items: List<MentionCandidate>, index: Int, onPick: (MentionCandidate) -> Unit) {
  // This reads the list directly, so index must lie within items or the call throws.
  val candidate = items[index]
  // The clickable comes before padding in the chain, so the padded margin is part of the tap area.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable { onPick(candidate) }
      .padding(horizontal = 10.dp, vertical = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Its semantics are cleared so accessibility services announce only the name text that
    // follows.
    AvatarUID(
      candidate.uid,
      candidate.displayName,
      30.dp,
      modifier = Modifier.clearAndSetSemantics { },
    )
    Spacer(Modifier.width(10.dp))
    Text(
      text = candidate.displayName,
      color = Color.White,
      fontSize = 13.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
