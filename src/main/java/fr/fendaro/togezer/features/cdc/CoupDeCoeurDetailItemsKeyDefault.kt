/*
 * Key function that ignores its item and always returns null.
 */
package fr.fendaro.togezer.features.cdc

object CoupDeCoeurDetailItemsKeyDefault : (Any?) -> Void? {
  override fun invoke(item: Any?): Void? = null
}
