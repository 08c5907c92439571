package fr.fendaro.togezer.features.social

// Default content type for list items: none.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returning null here means no key or content type is supplied.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
