/*
 * Turns a list index into the content type of the debt stored there.
 */
package fr.fendaro.togezer.features.plans

private class DebtItemContentTypeLambda(
    private val contentType: (DebtSummary) -> Any,
    private val items: List<DebtSummary>,
) : (Any) -> Any {
    override fun invoke(index: Any): Any = contentType(items[index as Int])
}
