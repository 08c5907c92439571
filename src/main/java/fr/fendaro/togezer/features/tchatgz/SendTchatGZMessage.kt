/*
 * Sends an already built message through the store unchanged.
 */
package fr.fendaro.togezer.features.tchatgz

import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

suspend fun sendTchatGZMessage(msg: TchatGZMessage) {
    TchatGZStore.send(msg)
}
