package fr.fendaro.togezer.features.social

// Default lazy list item key: no explicit key for any item.
private object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item means no explicit key is used for any list item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
