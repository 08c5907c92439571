package fr.fendaro.togezer.features.plans

/**
 * Donne la clé LazyList du record situé à l'index demandé.
 */
internal class RecordItemKeyLambda(
    private val key: (SplitRecord) -> Any,
    private val items: List<SplitRecord>,
) : (Any) -> Any {
    /**
     * Casts the index to Int; a non-Int or out-of-range index throws.
     */
    override fun invoke(index: Any): Any = key(items[index as Int])
}
