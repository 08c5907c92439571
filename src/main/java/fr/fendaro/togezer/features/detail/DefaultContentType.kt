package fr.fendaro.togezer.features.detail

/**
 * Default contentType lambda of LazyListScope.items: always null.
 */
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
