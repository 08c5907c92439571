/*
 * Maps every CagnotteUI to null, whatever its value.
 */
package fr.fendaro.togezer.features.plans

object PotCommunContentKtPotCommunContentLambda12Lambda11InlinedItemsDefault5 : Function1<CagnotteUI, Any?> {
  override fun invoke(it: CagnotteUI): Nothing? = null
}
