package fr.fendaro.togezer.data.potes

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/**
 * Boîte de réception Potes unique + compteur « non lues ».
 */
object InboxEnDirect {
    /** Scope partagé par les Flows de l'objet. */
    private val portee: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val uid: Flow<String?> = callbackFlow {
        val ecouteur = FirebaseAuth.AuthStateListener { auth ->
            trySend(auth.currentUser?.uid)
        }
        FirebaseAuth.getInstance().addAuthStateListener(ecouteur)
        awaitClose { FirebaseAuth.getInstance().removeAuthStateListener(ecouteur) }
    }.distinctUntilChanged()

    /** Boîte de réception temps réel — vide si personne n'est connecté. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val messages: StateFlow<List<FirestoreInboxMessage>> =
        uid
            .flatMapLatest { u ->
                if (u == null) flowOf<List<FirestoreInboxMessage>>(emptyList())
                else
                    PotesRepository().inboxFlow(u).onStart { emit(emptyList()) }
            }
            .stateIn(portee, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Nombre de messages non lus. */
    val nonLues: StateFlow<Int> =
        messages
            .map { liste -> liste.count { !it.read } }
            .stateIn(portee, SharingStarted.WhileSubscribed(5_000), 0)
}
