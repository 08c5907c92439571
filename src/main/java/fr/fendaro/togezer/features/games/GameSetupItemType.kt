/*
 * Returns null as the content type for every player it receives.
 */
package fr.fendaro.togezer.features.games

private object GameSetupItemType : (GamePlayer) -> Any? {
  override fun invoke(item: GamePlayer): Any? = null
}
