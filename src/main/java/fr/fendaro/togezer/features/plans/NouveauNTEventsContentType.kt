/*
 * Maps a row index to the content type of the NTEventUI stored at that index.
 */
package fr.fendaro.togezer.features.plans

private class NouveauNTEventsContentType(
    private val contentType: (NTEventUI) -> Any?,
    private val items: List<NTEventUI>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
