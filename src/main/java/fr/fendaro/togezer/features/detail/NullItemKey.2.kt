package fr.fendaro.togezer.features.detail

/**
 * Key provider that returns null for every item.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
