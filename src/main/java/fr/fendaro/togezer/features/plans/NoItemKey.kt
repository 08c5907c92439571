package fr.fendaro.togezer.features.plans

/** Stateless singleton that returns null for every item. */
private object NoItemKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item leaves the list without explicit keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
