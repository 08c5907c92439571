/*
 * Turns a per-review key function into an index-based one; an index outside the list throws.
 */
package fr.fendaro.togezer.features.spots

internal class PlaceItemKey(
    private val key: (PlaceReview) -> Any,
    private val items: List<PlaceReview>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}
