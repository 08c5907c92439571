package fr.fendaro.togezer.features.detail

/**
 * Default contentType lambda of LazyListScope.items: always null.
 */
object DefaultContentTypeAlt : (Any?) -> Nothing? {
    /**
     * Same null result as DefaultContentType, giving one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
