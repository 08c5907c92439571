/*
 * A click handler that replaces the player at index with a copy holding role, stores the new list
 * in playersState, then sets expandedState to false.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.runtime.MutableState

internal class RoleAssignAction(
    val playersState: MutableState<List<BOTCPlayer>>,
    val index: Int,
    val role: BOTCRole,
    val expandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val list =
            playersState.value.mapIndexed { i, p -> if (i == index) p.copy(role = role) else p }
        playersState.value = list
        expandedState.value = false
    }
}
