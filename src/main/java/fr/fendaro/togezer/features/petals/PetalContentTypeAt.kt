/*
 * Turns a per-option content-type function into a lookup by index over the given list.
 */
package fr.fendaro.togezer.features.petals

private class PetalContentTypeAt(
    private val contentType: (PetalOption) -> Any?,
    private val items: List<PetalOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
