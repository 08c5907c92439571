/*
 * Turns a per-game content-type function into a lookup by index over the given list.
 */
package fr.fendaro.togezer.features.games

private class GamesScreenItemContentType(
  private val contentType: (GameDef) -> Any?,
  private val items: List<GameDef>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? =
      contentType(items[index])
}
