/*
 * Looks up the review at a lazy-list index in the captured list and draws it with ReviewRow; an
 * index outside the list throws.
 */
package fr.fendaro.togezer.features.spots

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PlaceReviewItemContent(
    private val items: List<PlaceReview>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val review = items[index]
        ReviewRow(review)
    }
}
