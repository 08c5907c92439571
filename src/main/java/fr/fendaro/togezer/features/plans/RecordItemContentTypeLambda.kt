/*
 * Turns a list index into the content type of the split record there.
 */
package fr.fendaro.togezer.features.plans

private class RecordItemContentTypeLambda(
    private val contentType: (SplitRecord) -> Any,
    private val items: List<SplitRecord>,
) : (Any) -> Any {
    override fun invoke(index: Any): Any = contentType(items[index as Int])
}
