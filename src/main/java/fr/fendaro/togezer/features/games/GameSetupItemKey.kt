/*
 * Turns a per-player key function into a lookup by index over the given list.
 */
package fr.fendaro.togezer.features.games

private class GameSetupItemKey(
  private val key: (GamePlayer) -> Any,
  private val items: List<GamePlayer>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any =
      key(items[index])
}
