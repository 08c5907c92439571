/*
 * Draws one row of a three-column avatar grid in a lazy list: the row at index i becomes equal
 * square tiles, each passing its string to onSelect when tapped.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class AvatarLibraryItemContent(
    private val items: List<List<String>>,
    private val onSelect: (String) -> Unit
) {
    /** Ligne de 3 cellules (les manquantes sont laissées vides pour garder la grille). */
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            row.forEach { url ->
                Surface(
                    modifier = Modifier.weight(1f).aspectRatio(1f).clickable { onSelect(url) },
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White.copy(alpha = 0.04f)
                ) {
                }
            }
            // A two-entry row gets one spacer, so each tile still takes a third of the width;
            // above three entries the count goes negative and repeat adds nothing.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
