/*
 * Draws one round colour swatch for a lazy list row by looking up the hex string at the given
 * index, turning it into a Compose colour and comparing it with the shared themeColor state.
 * Because themeColor.value is read during composition, a swatch recomposes when that state
 * changes, so the check mark follows the current selection. A tap goes to a handler built from the
 * same hex and state.
 */
package fr.fendaro.togezer.features.extra

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerViolet

@Suppress("ktlint:standard:function-naming")
class NtEditItemContent(
    private val items: List<String>,
    private val themeColor: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie inside items; an index out of range throws instead of falling back.
        val hex = items[index]
        // Falls back to the theme violet when the stored hex cannot be parsed
        val swatch =
            try {
                // parseColor reads strings such as "#FF0000" (opaque red) or "#80FF0000" (same red
                // at half alpha).
                Color(AndroidColor.parseColor(hex))
            } catch (e: Exception) {
                TogezerViolet
            }
        // The comparison is exact and case-sensitive, so a stored "#ff0000" does not mark the
        // "#FF0000" swatch as selected.
        val isSelected = themeColor.value == hex
        // Keyed on hex so the same handler instance survives recomposition until this row's hex
        // changes.
        val onPick = remember(hex) { NtEditColorClick(hex, themeColor) }
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(swatch)
                .clickable(onClick = onPick),
            contentAlignment = Alignment.Center,
        ) {
            if (isSelected) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = "OK",
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
