/*
 * Maps a result row index to its content type through the given lambda.
 */
package fr.fendaro.togezer.features.invite

private class ResultatsVueTypeContenu(
    private val contentType: (Any) -> Any?,
    private val items: List<ResultatInvitation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
