/*
 * Maps a list index to contentType(items[index]), so each position takes its item's content type.
 */
package fr.fendaro.togezer.features.plans

class PotCommunContentKtPotCommunContentLambda12Lambda11InlinedItemsDefault3(
  private val contentType: (ColocUI) -> Any?,
  private val items: List<ColocUI>,
) : Function1<Int, Any?> {
  override fun invoke(it: Int): Any? = contentType(items[it])
}
