/*
 * Draws one accommodation name, taken from the list by its index, as a small bold text chip with
 * rounded corners over a faint white surface, for use inside a lazy list item.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.AccommodationItem(index: Int, items: List<String>) {
    // Throws IndexOutOfBoundsException when index falls outside the list's range.
    val acc = items[index]
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color.White.copy(alpha = 0.06f),
        modifier = Modifier.clickable { }
    ) {
        Text(acc, Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
