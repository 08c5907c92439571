package fr.fendaro.togezer.features.plans

/**
 * `(index) -> contentType` — type de contenu d'une ligne d'une liste
 * paresseuse : applique `contentType` à l'élément de `items` à cet indice.
 */
internal class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Any?) -> Any? {
  /**
   * The index arrives untyped; a null or non-number value throws here.
   */
  override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

  /** Looks up the content type of the item at an index; the index must be within items, otherwise the list lookup throws before contentType runs. */
  fun invoke(index: Int): Any? {
    // Throws if the index is outside items.
    return contentType.invoke(items[index])
  }
}
