/*
 * Renames a group conversation, passes the name returned by the server to the caller and closes
 * the dialog on success, or shows a long toast on failure.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.tchatgz.ConversationGroupe
import fr.fendaro.togezer.data.tchatgz.ConversationsApi

internal suspend fun nommerGroupe(
    conversation: ConversationGroupe,
    nom: MutableState<String>,
    onPromue: (String) -> Unit,
    onDismiss: () -> Unit,
    contexte: Context,
    echec: String,
) {
    // Only the sent value is trimmed, so "  Amis " goes out as "Amis" while the field keeps its
    // spaces.
    ConversationsApi.nommer(conversation.id, nom.value.trim())
        .onSuccess { nomServeur ->
            onPromue(nomServeur)
            onDismiss()
        }
        .onFailure {
            Toast.makeText(contexte, echec, Toast.LENGTH_LONG).show()
        }
}
