/*
 * Creates a group conversation for the composer's target users. On success it points the composer
 * at the new conversation and closes the dialog, and on failure it shows the given message as a
 * long toast.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.tchatgz.CibleComposeur
import fr.fendaro.togezer.data.tchatgz.ConversationsApi
import fr.fendaro.togezer.model.tchatgz.MessageContext

internal suspend fun creerConversationGroupe(
    cible: CibleComposeur,
    onCible: (MessageContext) -> Unit,
    onDismiss: () -> Unit,
    contexte: Context,
    echec: String,
    enCours: MutableState<Boolean>,
) {
    // Precondition: the target must be a Groupe, or this cast throws.
    val uids = (cible as CibleComposeur.Groupe).uids
    ConversationsApi.creer(uids)
        .onSuccess { groupe ->
            onCible(MessageContext.conversationGroupe(groupe.id))
            onDismiss()
        }
        .onFailure {
            Toast.makeText(contexte, echec, Toast.LENGTH_LONG).show()
        }
    // Reset whether creation succeeded or failed.
    enCours.value = false
}
