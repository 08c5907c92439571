/*
 * Draws one recurring expense row: the index picks the expense from the captured list, and
 * RecurringExpenseSurfaceContent renders it inside a 10dp rounded Surface at 4% white with zero
 * elevation.
 */
package fr.fendaro.togezer.features.coloc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Composable per-item rendering for recurring expenses LazyColumn.
// Mirrors [MemberItemContent] (Surface white@0.04f).
internal class RecurringItemContent(
    private val items: List<RecurringExpenseUI>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index beyond items throws, so every index passed in must fall within this list.
        val expense = items[i]
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = Color.White.copy(alpha = 0.04f),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            content = {
                RecurringExpenseSurfaceContent(expense)
            },
        )
    }
}
