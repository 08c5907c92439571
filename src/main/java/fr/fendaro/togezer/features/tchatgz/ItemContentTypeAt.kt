package fr.fendaro.togezer.features.tchatgz

// contentType de l'element situe a l'index donne.
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The index must fall within the bounds of items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
