/*
 * Draws one entry of a lazy list of hashtag strings as a chip with a mint tint and rounded
 * corners, showing the tag after a hash sign. The object acts as the item content lambda: the list
 * passes in its scope and an index, and the index picks the string from items.
 */
package fr.fendaro.togezer.features.pulse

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

private class PulseHashtagItem(
    private val items: List<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val tag = items[index]
        // Préfixe non traduit : marque de syntaxe hashtag.
        Text(
            text = "#$tag",
            modifier = Modifier
                .background(
                    color = TogezerMint.copy(alpha = 0.15f),
                    shape = RoundedCornerShape(12.dp)
                )
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = TogezerMint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
