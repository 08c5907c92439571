/*
 * Gives each list index a key by passing items[index] to key.
 */
package fr.fendaro.togezer.features.detail

public class EventDetailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
  public override operator fun invoke(index: Int): Any = key(items[index])
}
