/*
 * Saves new text for a message by passing its id and the edit field's current value to the store.
 */
package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

suspend fun editMyMessage(msg: TchatGZMessage, editText: MutableState<String>) {
    TchatGZStore.editText(msg.id, editText.value)
}
