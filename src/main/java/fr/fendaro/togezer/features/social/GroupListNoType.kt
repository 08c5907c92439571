package fr.fendaro.togezer.features.social

// Default content type: every item shares the same (null) type.
object GroupListNoType : (Any?) -> Any? {
    /**
     * Returning null for every item makes all rows share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
