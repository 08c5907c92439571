/*
 * Maps a list index to key(items[index]); out-of-range indices throw IndexOutOfBoundsException.
 */
package fr.fendaro.togezer.features.plans

class PotCommunContentKtPotCommunContentLambda12Lambda11InlinedItemsDefault2(
  private val key: (ColocUI) -> Any,
  private val items: List<ColocUI>,
) : Function1<Int, Any?> {
  override fun invoke(it: Int): Any? = key(items[it])
}
