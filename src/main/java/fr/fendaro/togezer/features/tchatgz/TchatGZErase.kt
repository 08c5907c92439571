/*
 * Asks the store to erase the user's own copy of a message, then shows a long toast with the
 * caller's success or failure text.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.widget.Toast

import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

suspend fun eraseMyCopy(context: Context, msg: TchatGZMessage, faite: String, rate: String) {
    val ok = TchatGZStore.effacerMaCopie(msg.id)
    Toast.makeText(context, if (ok) faite else rate, Toast.LENGTH_LONG).show()
}
