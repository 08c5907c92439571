/*
 * Key function that ignores its item and always returns null.
 */
package fr.fendaro.togezer.features.cdc

object CreateCoupDeCoeurRichMoodItemsKeyDefault : (Any?) -> Void? {
  override fun invoke(item: Any?): Void? = null
}
