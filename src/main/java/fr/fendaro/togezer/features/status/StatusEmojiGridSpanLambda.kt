/*
 * Adapts a per-item span function to the index-based form a lazy grid span callback takes. It
 * looks up the item at the index and applies the function with the given scope.
 */
package fr.fendaro.togezer.features.status

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class StatusEmojiGridSpanLambda(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int
    ): GridItemSpan = span(p1, items[p2])
}
