package fr.fendaro.togezer.features.detail

/**
 * contentType lambda of items(): applies the contentType function to items[index].
 */
class ItemContentType(
    private val contentType: (SharedListItem) -> Any?,
    private val items: List<SharedListItem>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; contentType may return null for an item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
