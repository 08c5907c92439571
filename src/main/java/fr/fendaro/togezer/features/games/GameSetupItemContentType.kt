/*
 * Turns a per-player content-type function into a lookup by index over the given list.
 */
package fr.fendaro.togezer.features.games

private class GameSetupItemContentType(
  private val contentType: (GamePlayer) -> Any?,
  private val items: List<GamePlayer>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? =
      contentType(items[index])
}
