/*
 * Turns a content-type function that takes an item into one that takes an index into items.
 */
package fr.fendaro.togezer.features.tchatgz

class MentionPickerContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
