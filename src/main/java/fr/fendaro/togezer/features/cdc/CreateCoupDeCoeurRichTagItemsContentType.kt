/*
 * Gives each index a content type by passing the tag string at that index to contentType.
 */
package fr.fendaro.togezer.features.cdc

class CreateCoupDeCoeurRichTagItemsContentType(
  private val contentType: (item: Any?) -> Any?,
  private val items: List<String>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
