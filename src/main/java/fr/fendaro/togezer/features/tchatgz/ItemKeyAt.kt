package fr.fendaro.togezer.features.tchatgz

// Cle de l'element situe a l'index donne.
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * The index must be within items; a stale list throws out of bounds.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
