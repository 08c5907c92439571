/*
 * Invites each listed user to a group conversation, with or without its history, and then closes
 * the dialog.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.widget.Toast
import fr.fendaro.togezer.data.tchatgz.ConversationGroupe
import fr.fendaro.togezer.data.tchatgz.ConversationsApi

internal suspend fun inviterMembres(
    uids: List<String>,
    contexte: Context,
    echec: String,
    onDismiss: () -> Unit,
    conversation: ConversationGroupe,
    avecHistorique: Boolean,
) {
    // On invite un par un ; en cas d'échec on signale, puis on referme.
    val echecs = uids.count { uid ->
        ConversationsApi.inviter(conversation.id, uid, avecHistorique).isFailure
    }
    // Every invite is attempted in turn, so 3 uids with 1 failure still send 3 requests and show a
    // single toast.
    if (echecs > 0) {
        Toast.makeText(contexte, echec, Toast.LENGTH_LONG).show()
    }
    onDismiss()
}
