package fr.fendaro.togezer.features.photo

/** Content type of the filter item at a given index. */
class FilterToolbarContentType(private val contentType: (Any?) -> Any?, private val items: Array<Any?>) : (Int) -> Any? {
    /**
     * Index must be within items; null items are passed on to contentType unchanged.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
