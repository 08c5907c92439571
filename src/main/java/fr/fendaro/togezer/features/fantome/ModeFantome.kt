/*
 * Shows the launch screen until it reports a created session id, then that session's screen;
 * nothing here clears the id once set.
 */
package fr.fendaro.togezer.features.fantome

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Le Mode Fantôme : le lancement, puis la session qu'il a créée. */
@Composable
fun ModeFantome() {
    var sessionId by remember { mutableStateOf<String?>(null) }
    // Copying the delegated state into a local lets the null check smart-cast it.
    val id = sessionId
    if (id == null) FantomeLaunchScreen(onSessionCreated = { sessionId = it }) else FantomeSessionScreen(id)
}
