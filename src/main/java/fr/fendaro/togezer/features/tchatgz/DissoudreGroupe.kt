/*
 * Dissolves a group conversation on the server. On success it notifies the caller and then closes
 * the dialog, and on failure it shows the given message as a long toast.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.widget.Toast
import fr.fendaro.togezer.data.tchatgz.ConversationGroupe
import fr.fendaro.togezer.data.tchatgz.ConversationsApi

internal suspend fun dissoudreGroupe(
    conversation: ConversationGroupe,
    onDissoute: () -> Unit,
    onDismiss: () -> Unit,
    contexte: Context,
    echec: String,
) {
    ConversationsApi.dissoudre(conversation.id)
        .onSuccess {
            onDissoute()
            onDismiss()
        }
        .onFailure {
            Toast.makeText(contexte, echec, Toast.LENGTH_LONG).show()
        }
}
