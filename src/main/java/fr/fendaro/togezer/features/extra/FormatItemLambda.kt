/*
 * Draws one selectable row in a lazy list of FunPollFormat entries, and stores the tapped entry in
 * a shared MutableState. The lazy list calls invoke with the item scope, the index and its
 * Composer. invoke passes the stored composable body to compose, and that body reads items[index].
 * Rows do not each keep their own selection: a row counts as selected when formatState.value
 * equals its format, so storing one format moves the highlight for every row that makes this
 * comparison.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerViolet
import fr.fendaro.togezer.ui.components.compose

internal class FormatItemLambda(
    private val items: List<FunPollFormat>,
    private val formatState: MutableState<FunPollFormat>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * index must be inside items, or the list lookup throws. A selected row gets the violet tint
     * at 15% alpha and any other row gets white at 4%, so the highlight is only a faint overlay.
     */
    private val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val format = items[index]
        val selected = formatState.value == format
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { formatState.value = format },
            shape = RoundedCornerShape(14.dp),
            color = (if (selected) TogezerViolet else Color.White).copy(alpha = if (selected) 0.15f else 0.04f),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.spacedBy(12.dp),
                Alignment.CenterVertically,
            ) {
                Text(text = format.emoji)
                // weight(1f) gives the text column all the width the emoji leaves, so long text is
                // cut with an ellipsis instead of widening the row.
                Column(
                    Modifier.weight(1.0f),
                    Arrangement.spacedBy(3.dp),
                ) {
                    // The label and the description each stay on a single line and end with an
                    // ellipsis when too long.
                    Text(
                        text = format.label,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = format.description,
                        style = MaterialTheme.typography.labelSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }

    /**
     * Forwards the lazy list's call to the composable body, on the lazy list's composer.
     */
    override operator fun invoke(
      scope: LazyItemScope,
      index: Int,
      composer: Composer,
      changed: Int,
    ) {
        // The runtime's composable lambda is not a plain Function4: it is called from a composable body.
        composer.compose { itemContent(scope, index) }
    }
}
