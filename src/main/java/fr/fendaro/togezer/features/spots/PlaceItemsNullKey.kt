package fr.fendaro.togezer.features.spots

// Default per-item content type: none.
internal object PlaceItemsNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(
        item: Any?,
    ): Any? = null
}
