package fr.fendaro.togezer.features.extra

/**
 * contentType par défaut : aucun.
 */
private object NullContentType2 : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
