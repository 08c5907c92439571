/*
 * Produces each lazy-list key by applying the given function to items[index].
 */
package fr.fendaro.togezer.features.coloc

internal class TransactionItemKey(
    private val original: (ColocTransactionUI) -> Any,
    private val items: List<ColocTransactionUI>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = original(items[index])
}
