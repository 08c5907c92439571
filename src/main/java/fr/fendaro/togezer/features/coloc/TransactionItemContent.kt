/*
 * Renders one transaction row: the index picks a transaction from the captured list, and its
 * status string is mapped to a dot colour. TransactionSurfaceContent then receives the
 * transaction, the shared members state and that colour inside a rounded, translucent Surface.
 */
package fr.fendaro.togezer.features.coloc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint

// Composable per-item rendering for transactions LazyColumn.
// The status picks the dot colour: vetoed, pending, otherwise validated.
internal class TransactionItemContent(
    private val items: List<ColocTransactionUI>,
    private val membersDelegate: MutableState<List<ColocMemberUI>>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val tx = items[index]
        // Matching is exact and case-sensitive, so any other string falls to TogezerMint; for
        // example, "Pending" or an empty status gets mint.
        val dotColor = when (tx.status) {
            "vetoed" -> Error
            "pending" -> TogezerGold
            else -> TogezerMint
        }
        // membersDelegate is passed on as the MutableState itself rather than its current list.
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = Color.White.copy(alpha = 0.04f),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            content = {
                TransactionSurfaceContent(tx, membersDelegate, dotColor)
            },
        )
    }
}
