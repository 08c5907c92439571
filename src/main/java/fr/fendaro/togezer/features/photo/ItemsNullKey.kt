package fr.fendaro.togezer.features.photo

/**
 * Default per-item extractor that always yields null.
 */
internal object ItemsNullKey : (Any?) -> Any? {
    /**
     * Null is returned for every item, whatever the input.
     */
    override fun invoke(item: Any?): Any? = null
}
