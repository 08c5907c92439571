package fr.fendaro.togezer.data.potes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.awaitClose

/**
 * ViewModel du module Potes.
 *
 * - bandes  : flux Firestore des bandes dont l'utilisateur est membre
 *             (réagit au login : vide tant qu'aucun compte).
 * - inbox   : messages reçus (InboxEnDirect).
 */
class PotesViewModel : ViewModel() {

    private val repo = PotesRepository()

    // callbackFlow pour suivre les transitions de session : chaque
    // changement d'état d'authentification émet l'uid courant.
    // uid = null en invité -> les bandes retombent sur une liste vide.
    private val uidFlow: Flow<String?> = callbackFlow {
        // One listener per collection; awaitClose removes it when the collector stops, so no auth
        // listener outlives the flow.
        val auth = FirebaseAuth.getInstance()
        // trySend never suspends inside the callback; a null uid (signed out) is sent too, so the
        // list resets instead of keeping the last account's bands.
        val listener = FirebaseAuth.AuthStateListener { a -> trySend(a.currentUser?.uid) }
        auth.addAuthStateListener(listener)
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    /** Bandes dont le compte courant est membre. */
    val bandes: StateFlow<List<FirestoreBande>> = uidFlow
        .flatMapLatest { uid ->
            uid?.let { repo.bandesFlow(it) } ?: flowOf(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Messages de l'inbox, tels qu'exposés par `InboxEnDirect`. */
    val inbox: StateFlow<List<FirestoreInboxMessage>> = InboxEnDirect.messages

    /** Efface une entrée de l'inbox du compte courant. */
    fun effacerEntree(messageId: String) {
        // Reads the current user at call time; when no one is signed in nothing is deleted and no
        // error is raised.
        FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
            repo.supprimerMessageInbox(uid, messageId)
        }
    }

}
