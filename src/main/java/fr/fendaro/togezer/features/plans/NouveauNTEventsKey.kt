/*
 * Gives the key for the NTEventUI at a row index, and an index outside items throws.
 */
package fr.fendaro.togezer.features.plans

private class NouveauNTEventsKey(
    private val key: (NTEventUI) -> Any,
    private val items: List<NTEventUI>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
