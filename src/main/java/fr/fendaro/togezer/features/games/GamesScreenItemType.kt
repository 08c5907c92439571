/*
 * Returns null as the content type for every game it receives.
 */
package fr.fendaro.togezer.features.games

private object GamesScreenItemType : (GameDef) -> Any? {
  override fun invoke(item: GameDef): Any? = null
}
