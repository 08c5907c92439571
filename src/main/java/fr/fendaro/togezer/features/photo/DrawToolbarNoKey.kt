package fr.fendaro.togezer.features.photo

/**
 * Content type used for the colour list: null for every item.
 */
object DrawToolbarNoKey : (Any?) -> Nothing? {
    /**
     * Returns null whatever the item, so every colour shares one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
