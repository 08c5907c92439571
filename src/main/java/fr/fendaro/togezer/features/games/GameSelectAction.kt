/*
 * A zero-argument callback that, when invoked, stores its game as the selected game state's value.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.runtime.MutableState

private class GameSelectAction(
  private val game: GameDef,
  private val selectedGameState: MutableState<GameDef?>,
) : () -> Unit {
  override fun invoke() {
    selectedGameState.value = game
  }
}
