/*
 * Gives each index a content type by passing the raw array entry at that index to contentType.
 */
package fr.fendaro.togezer.features.cdc

class CreateCoupDeCoeurRichMoodItemsContentType(
  private val contentType: (item: Any?) -> Any?,
  private val items: Array<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
