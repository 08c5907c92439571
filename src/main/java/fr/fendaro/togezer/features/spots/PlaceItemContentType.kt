/*
 * Adapts a per-review content-type function into an index-based one by looking up the review at
 * that index in the list.
 */
package fr.fendaro.togezer.features.spots

internal class PlaceItemContentType(
    private val contentType: (PlaceReview) -> Any?,
    private val items: List<PlaceReview>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
