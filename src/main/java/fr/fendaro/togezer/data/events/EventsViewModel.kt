/*
 * Turns Firebase Auth sign-in changes into five list StateFlows fed by EventsRepository. Each list
 * switches to the repository flow for the current UID whenever it changes, and holds an empty list
 * while signed out or before the first value.
 */
package fr.fendaro.togezer.data.events

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

class EventsViewModel : ViewModel() {

    private val repo = EventsRepository()

    // Reactive flow of the current Firebase Auth UID
    private val uidFlow: Flow<String?> = callbackFlow {
        // Firebase calls the listener once on registration and again on every sign-in or sign-out,
        // so the current UID, or null when signed out, is emitted straight away.
        val listener = FirebaseAuth.AuthStateListener { auth ->
            trySend(auth.currentUser?.uid)
        }
        FirebaseAuth.getInstance().addAuthStateListener(listener)
        // awaitClose suspends until collection stops, then unregisters the listener.
        awaitClose { FirebaseAuth.getInstance().removeAuthStateListener(listener) }
    }

    // When uid changes, emit list from the corresponding Flow
    val events: StateFlow<List<FirestoreEvent>> =
        uidFlow.flatMapLatest { uid ->
            if (uid != null) repo.eventsFlow(uid) else flowOf(emptyList())
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * uidFlow is cold, so each of the five lists registers its own auth listener; flatMapLatest
     * cancels the previous UID's repository flow, and WhileSubscribed(5_000) keeps it running five
     * seconds after the last collector leaves.
     */
    val ntEvents: StateFlow<List<FirestoreNT>> =
        uidFlow.flatMapLatest { uid ->
            if (uid != null) repo.ntEventsFlow(uid) else flowOf(emptyList())
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val trips: StateFlow<List<FirestoreTrip>> =
        uidFlow.flatMapLatest { uid ->
            if (uid != null) repo.tripsFlow(uid) else flowOf(emptyList())
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val colocs: StateFlow<List<FirestoreColoc>> =
        uidFlow.flatMapLatest { uid ->
            if (uid != null) repo.colocsFlow(uid) else flowOf(emptyList())
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val cagnottes: StateFlow<List<FirestoreCagnotte>> =
        uidFlow.flatMapLatest { uid ->
            if (uid != null) repo.cagnottesFlow(uid) else flowOf(emptyList())
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Exposes the repository to the UI
    val dateFormatter: EventsRepository = repo
}
