package fr.fendaro.togezer.features.detail

// Content type for list items when no content type function is given.
private object NoContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null gives every item the same content type, so all can share composition slots.
     */
    override fun invoke(item: Any?): Nothing? = null
}
