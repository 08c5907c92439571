/*
 * Turns a per-game key function into a lookup by index over the given list.
 */
package fr.fendaro.togezer.features.games

private class GamesScreenItemKey(
  private val key: (GameDef) -> Any,
  private val items: List<GameDef>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any =
      key(items[index])
}
