package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState

/**
 * suspend addItem wrapper, delegating to SharedListService.
 */
suspend fun sharedListAddItem(eventId: String, newItem: MutableState<String>) {
    // Reads newItem.value once when called, so the text sent is whatever the state held at that
    // moment.
    SharedListService.addItem(eventId, newItem.value)
}
