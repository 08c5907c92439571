package fr.fendaro.togezer.features.happening

import androidx.compose.runtime.MutableState

/**
 * Soumet la réponse RSVP de l'utilisateur.
 * Délègue à HappeningStore.respond puis reflète l'état local (myResponse).
 */
internal suspend fun respondToHappening(
    happening: Happening,
    resp: String,
    anonymous: MutableState<Boolean>,
    myResponse: MutableState<String>,
) {
    HappeningStore.respond(happening.id, resp, anonymous.value)
    // Set only after respond returns; if it throws, the previous response stays shown.
    myResponse.value = resp
}
