package fr.fendaro.togezer.features.extra

/**
 * contentType d'un élément à partir de son index.
 */
private class ContentTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    /**
     * Maps an index to its item before calling contentType; an out-of-range index throws.
     */
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
