/*
 * Gives each index a key by passing the raw array entry at that index, whatever its type, to key.
 */
package fr.fendaro.togezer.features.cdc

class CreateCoupDeCoeurRichMoodItemsKey(
  private val key: (item: Any?) -> Any?,
  private val items: Array<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
