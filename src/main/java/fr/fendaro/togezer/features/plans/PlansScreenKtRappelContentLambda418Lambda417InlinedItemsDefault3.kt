/*
 * Maps a list index to contentType(items[index]); an index outside items throws.
 */
package fr.fendaro.togezer.features.plans

class PlansScreenKtRappelContentLambda418Lambda417InlinedItemsDefault3(
  private val contentType: (EventUI) -> Any?,
  private val items: List<EventUI>,
) : Function1<Int, Any?> {
  override fun invoke(it: Int): Any? = contentType(items[it])
}
