package fr.fendaro.togezer.features.plans

/**
 * `(absoluteIndex) -> key` — clé d'une ligne d'une liste paresseuse : applique
 * `key` à l'élément de `items` à cet indice.
 */
internal class ItemKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Any) -> Any {
  /**
   * The index arrives untyped; any Number is accepted and truncated to Int before use.
   */
  override fun invoke(absoluteIndex: Any): Any = invoke((absoluteIndex as Number).toInt())

  /** Looks up the key of the item at an index; reads the item there, so the index must stay within items. */
  fun invoke(absoluteIndex: Int): Any {
    // Throws if the index is outside items.
    return key.invoke(items[absoluteIndex])
  }
}
