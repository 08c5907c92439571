package fr.fendaro.togezer.features.detail

// Applique la fonction de type de contenu à l'item situé à l'index donné
private class ItemContentTypeMapper(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Same contract as the key mapper: index must be within items, and the lookup is by item.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
