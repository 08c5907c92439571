/*
 * Gives each list index a content type by passing items[index] to contentType.
 */
package fr.fendaro.togezer.features.detail

public class EventDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
