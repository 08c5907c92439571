/*
 * Renders the debt at a list index as a row, flagged as the user's own when myName matches its
 * from or to name.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DebtRowItemContent(
    private val items: List<DebtSummary>,
    private val myName: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val debt = items[index]
        val isMe = debt.from == myName || debt.to == myName
        DebtRow(debt = debt, myName = myName, isMe = isMe)
    }
}
