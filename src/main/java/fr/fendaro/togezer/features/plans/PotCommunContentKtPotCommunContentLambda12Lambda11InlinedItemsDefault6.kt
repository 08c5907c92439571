/*
 * Maps a list index to key(items[index]) for cagnottes; out-of-range indices throw.
 */
package fr.fendaro.togezer.features.plans

class PotCommunContentKtPotCommunContentLambda12Lambda11InlinedItemsDefault6(
  private val key: (CagnotteUI) -> Any,
  private val items: List<CagnotteUI>,
) : Function1<Int, Any?> {
  override fun invoke(it: Int): Any? = key(items[it])
}
