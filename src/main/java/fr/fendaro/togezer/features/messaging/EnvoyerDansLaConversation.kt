/*
 * Posts a trimmed text message, authored by the signed-in user, into a band's TchatGZ
 * conversation. It returns false without posting when nobody is signed in or the text is blank,
 * and otherwise returns the result of TchatGZStore.send.
 */
package fr.fendaro.togezer.features.messaging

import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.MessageAuthor
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

// Poste le texte dans la conversation TchatGZ de la bande, le chemin que lit son fil
internal suspend fun envoyerDansLaConversation(bandId: String, texte: String): Boolean {
    val moi = FirebaseAuth.getInstance().currentUser?.uid ?: return false
    if (texte.isBlank()) return false
    return TchatGZStore.send(
        TchatGZMessage(text = texte.trim(), author = MessageAuthor.Human(moi), contextRef = MessageContext.Band(bandId))
    )
}
