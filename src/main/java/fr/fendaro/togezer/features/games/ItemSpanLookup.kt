/*
 * Adapts a per-item span function to the index-based span callback of a lazy grid, resolving each
 * index to its entry in items.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanLookup(
    val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        return span.invoke(scope, items.get(index))
    }
}
