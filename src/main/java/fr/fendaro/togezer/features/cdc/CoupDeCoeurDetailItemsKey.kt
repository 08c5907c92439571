/*
 * Gives each index a key by passing the tag string at that index to key.
 */
package fr.fendaro.togezer.features.cdc

class CoupDeCoeurDetailItemsKey(
  private val key: (item: Any?) -> Any?,
  private val items: List<String>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
