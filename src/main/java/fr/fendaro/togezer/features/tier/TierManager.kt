/*
 * Holds the signed-in user's tier as one shared state flow fed by a Firestore listener on that
 * user's document, with Compose helpers and plain checks reading it. init must be called after
 * sign-in: it drops any previous listener, sets Guest when there is no user, and otherwise updates
 * the tier on each snapshot. detach and resetToGuest stop listening. Tier checks with >= use the
 * enum's declaration order.
 */
package fr.fendaro.togezer.features.tier

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Composable
fun rememberCurrentTier(): UserTier =
    TierManager.shared.currentTier.collectAsState().value

/**
 * Because this compares declaration order, both Premium and Platinum count as premium.
 */
@Composable
fun rememberIsPremium(): Boolean =
    TierManager.shared.currentTier.collectAsState().value >= UserTier.Premium

@Composable
fun rememberIsAuthenticated(): Boolean =
    TierManager.shared.currentTier.collectAsState().value >= UserTier.Standard

class TierManager private constructor() {

    private val _currentTier = MutableStateFlow(UserTier.Guest)
    val currentTier: StateFlow<UserTier> = _currentTier.asStateFlow()

    /**
     * Premium expiry in epoch milliseconds from the premiumUntil timestamp; null when the field is
     * absent or no user is signed in.
     */
    private val _premiumUntilMillis = MutableStateFlow<Long?>(null)
    val premiumUntilMillis: StateFlow<Long?> = _premiumUntilMillis.asStateFlow()

    private var listenerReg: ListenerRegistration? = null

    fun init() {
        // Removing the earlier listener first keeps repeated init calls from stacking listeners.
        detach()
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid == null) {
            _currentTier.value = UserTier.Guest
            _premiumUntilMillis.value = null
            Log.d(TAG, "🟨 init : pas de UID → Guest")
            return
        }
        try {
            listenerReg = FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)
                .addSnapshotListener { snapshot, err ->
                    if (err != null || snapshot == null || !snapshot.exists()) {
                        _currentTier.value = UserTier.Standard
                        return@addSnapshotListener
                    }
                    val storedTier = snapshot.getString("userTier")
                    val isPremiumLegacy = snapshot.getBoolean("isPremium") ?: false

                    val timestamp = snapshot.getTimestamp("premiumUntil")
                    _premiumUntilMillis.value = timestamp?.toDate()?.time

                    // A non-blank userTier field wins over the legacy isPremium flag. For example,
                    // userTier "PREMIUM" resolves to Premium because fromId lowercases it. A
                    // missing userTier with isPremium true also gives Premium.
                    val resolved = if (!storedTier.isNullOrBlank()) {
                        UserTier.fromId(storedTier)
                    } else {
                        if (isPremiumLegacy) UserTier.Premium else UserTier.Standard
                    }
                    _currentTier.value = resolved
                    Log.d(TAG, "🟩 tier=${resolved.id} (source ${if (storedTier.isNullOrBlank()) "isPremium legacy" else "userTier"})")
                }
        } catch (e: Exception) {
            Log.e(TAG, "🟥 init exception : ${e.message}")
            _currentTier.value = UserTier.Standard
        }
    }

    fun detach() {
        listenerReg?.remove()
        listenerReg = null
    }

    fun resetToGuest() {
        detach()
        _currentTier.value = UserTier.Guest
        _premiumUntilMillis.value = null
    }

    fun isPremium(): Boolean = _currentTier.value >= UserTier.Premium
    fun isAuthenticated(): Boolean = _currentTier.value >= UserTier.Standard
    fun isPlatinum(): Boolean = _currentTier.value == UserTier.Platinum

    companion object {
        private const val TAG = "TierManager"

        @Volatile
        private var INSTANCE: TierManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists.
         */
        val shared: TierManager
            get() = INSTANCE ?: synchronized(this) {
                INSTANCE ?: TierManager().also { INSTANCE = it }
            }
    }
}
