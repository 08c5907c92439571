package fr.fendaro.togezer.features.extra

/**
 * Key function that always yields null, so items get no explicit key.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
