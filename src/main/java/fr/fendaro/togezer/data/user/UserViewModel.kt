/*
 * Exposes the signed-in user's profile and point counters as state flows that follow Firebase
 * authentication. A callback flow turns auth-state changes into a stream of uids, null when signed
 * out. Each public flow switches on that uid to a repository stream, or to a fixed default while
 * signed out, and stays active five seconds after its last subscriber leaves.
 */
package fr.fendaro.togezer.data.user

import android.util.Log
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

class UserViewModel : ViewModel() {
    private val repo = UserRepository()

    /** uid courant (ou null si pas connecté) */
    private val uidFlow: Flow<String?> = callbackFlow {
        // Each auth change sends the current uid; trySend does not suspend, and its result is
        // ignored.
        val listener = FirebaseAuth.AuthStateListener { fa ->
            val u = fa.currentUser?.uid
            Log.d("UserVM", "🟦 Auth state → uid=$u")
            trySend(u)
        }
        FirebaseAuth.getInstance().addAuthStateListener(listener)
        // Unregistering when collection stops ties the listener's life to its collector; profile
        // and points each collect this cold flow, so each registers its own listener.
        awaitClose { FirebaseAuth.getInstance().removeAuthStateListener(listener) }
    }

    /** Profil en snapshot live ; null si non connecté */
    val profile: StateFlow<UserProfile?> = uidFlow
        .flatMapLatest { uid -> if (uid == null) flowOf(null) else repo.profileFlow(uid) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initialValue = null)

    /** Compteurs live ; valeurs par défaut si non connecté */
    val points: StateFlow<UserPoints> = uidFlow
        .flatMapLatest { uid -> if (uid == null) flowOf(UserPoints()) else repo.pointsFlow(uid) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initialValue = UserPoints())
}
