package fr.fendaro.togezer.features.extra

/**
 * Clé d'un élément à partir de son index.
 */
private class KeyLookup1(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    /**
     * The index arrives untyped; a non-Number value throws ClassCastException.
     */
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
