package fr.fendaro.togezer.features.photo

/** Content type used for the filter list: null for every item. */
object FilterToolbarNoKey : (Any?) -> Nothing? {
    /**
     * Returns null whatever the item, so every filter shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
