/*
 * Turns a list index into the key of the debt stored there.
 */
package fr.fendaro.togezer.features.plans

internal class DebtItemKeyLambda(
    private val key: (DebtSummary) -> Any,
    private val items: List<DebtSummary>,
) : (Any) -> Any {
    override fun invoke(index: Any): Any = key(items[index as Int])
}
