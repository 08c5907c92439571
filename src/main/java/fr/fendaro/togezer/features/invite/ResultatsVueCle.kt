package fr.fendaro.togezer.features.invite

/** Clé d'une ligne des résultats, calculée depuis son index. */
private class ResultatsVueCle(
    private val key: (Any) -> Any,
    private val items: List<ResultatInvitation>,
) : (Int) -> Any {
    /**
     * Looks the item up by index at call time; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
