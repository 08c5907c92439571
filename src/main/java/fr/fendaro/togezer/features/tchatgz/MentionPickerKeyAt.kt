/*
 * Turns a key function that takes an item into one that takes an index into items.
 */
package fr.fendaro.togezer.features.tchatgz

class MentionPickerKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = key(items[i])
}
