/*
 * Deletes a message from the store, identified by its id alone.
 */
package fr.fendaro.togezer.features.tchatgz

import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

suspend fun deleteMessage(msg: TchatGZMessage) {
    TchatGZStore.delete(msg.id)
}
