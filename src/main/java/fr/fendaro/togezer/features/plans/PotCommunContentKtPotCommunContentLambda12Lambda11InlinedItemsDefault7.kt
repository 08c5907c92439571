/*
 * Maps a list index to contentType(items[index]) for cagnottes; out-of-range indices throw
 * IndexOutOfBoundsException.
 */
package fr.fendaro.togezer.features.plans

class PotCommunContentKtPotCommunContentLambda12Lambda11InlinedItemsDefault7(
  private val contentType: (CagnotteUI) -> Any?,
  private val items: List<CagnotteUI>,
) : Function1<Int, Any?> {
  override fun invoke(it: Int): Any? = contentType(items[it])
}
