package fr.fendaro.togezer.features.extra2

/**
 * No content type for any item.
 */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
