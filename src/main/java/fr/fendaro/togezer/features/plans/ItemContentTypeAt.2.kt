package fr.fendaro.togezer.features.plans

/** Looks up the content type of the item at an index. */
private class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, otherwise the list lookup throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
