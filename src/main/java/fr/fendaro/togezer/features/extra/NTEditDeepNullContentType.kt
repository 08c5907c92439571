package fr.fendaro.togezer.features.extra

/** Default content type for lazy items: every item has none. */
object NTEditDeepNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type, so any row can reuse any other's
     * slot.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
