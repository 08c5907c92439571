/*
 * Maps every ColocUI to null, whatever its value.
 */
package fr.fendaro.togezer.features.plans

object PotCommunContentKtPotCommunContentLambda12Lambda11InlinedItemsDefault1 : Function1<ColocUI, Any?> {
  override fun invoke(it: ColocUI): Nothing? = null
}
