/*
 * Draws one colour swatch of a lazy list as a 32dp clickable circle, and marks the selected colour
 * with a centred check icon.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class DrawToolbarItemContent(private val items: List<Any>, private val onColorChange: (Long) -> Unit, private val selectedColor: Long) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be Numbers holding an ARGB colour; any other item type throws
        // ClassCastException here.
        val color = (items[index] as Number).toLong()
        // Keyed on the callback and the colour, so the click action is rebuilt only when either
        // changes.
        val onClick = remember(onColorChange, color) { DrawToolbarColorAction(onColorChange, color) }
        Box(
            modifier = Modifier
                .size(32.dp)
                .clickable(onClick = onClick)
                .background(Color(color), CircleShape)
                .padding(if (color == selectedColor) 4.dp else 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // Selection is exact Long equality with selectedColor, so only a matching swatch shows
            // the check.
            if (color == selectedColor) {
                // A white check would vanish on an opaque white swatch, so it is drawn black;
                // every other colour gets white.
                val contentColor = if (color == 0xFFFFFFFF.toLong()) Color.Black else Color.White
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = contentColor
                )
            }
        }
    }
}
