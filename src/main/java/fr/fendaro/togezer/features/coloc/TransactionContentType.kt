/*
 * Applies the given per-transaction function to items[index], giving a content type for each
 * index.
 */
package fr.fendaro.togezer.features.coloc

internal class TransactionContentType(
    private val original: (ColocTransactionUI) -> Any,
    private val items: List<ColocTransactionUI>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = original(items[index])
}
