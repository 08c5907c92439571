/*
 * Fetches the signed-in user's badges from the Firestore subcollection users/{uid}/badges and
 * publishes them through read-only state flows. Two boolean flows are derived from that list and
 * report whether the ambassador or togezerCreator badge is present. One lazily built shared
 * instance holds this state, which stays an empty list and false until loadBadges succeeds.
 */
package fr.fendaro.togezer.features.gamification

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class BadgeService private constructor() {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    private val _badges = MutableStateFlow<List<UserBadge>>(emptyList())
    val badges: StateFlow<List<UserBadge>> = _badges.asStateFlow()

    private val _hasAmbassador = MutableStateFlow(false)
    val hasAmbassador: StateFlow<Boolean> = _hasAmbassador.asStateFlow()

    private val _hasCreator = MutableStateFlow(false)
    val hasCreator: StateFlow<Boolean> = _hasCreator.asStateFlow()

    suspend fun loadBadges() {
        // With no signed-in user the call returns at once and leaves every flow unchanged.
        val uid = auth.currentUser?.uid ?: return
        try {
            val snap = withContext(Dispatchers.IO) {
                db.collection("users").document(uid).collection("badges").get().await()
            }
            // Documents lacking a String name, a String emoji or a Timestamp awardedAt are
            // dropped; inviteCount falls back to 5 when absent or not a Long.
            val list = snap.documents.mapNotNull { doc ->
                val data = doc.data ?: return@mapNotNull null
                UserBadge(
                    id = doc.id,
                    name = data["name"] as? String ?: return@mapNotNull null,
                    emoji = data["emoji"] as? String ?: return@mapNotNull null,
                    awardedAt = (data["awardedAt"] as? Timestamp)?.toDate() ?: return@mapNotNull null,
                    inviteCount = (data["inviteCount"] as? Long)?.toInt() ?: 5,
                )
            }
            // All three flows are set only after a successful fetch, so on failure they keep their
            // previous values.
            _badges.value = list
            _hasAmbassador.value = list.any { it.id == "ambassador" }
            _hasCreator.value = list.any { it.id == "togezerCreator" }
            Log.d(TAG, "loaded ${list.size} badges")
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Log.w(TAG, "loadBadges failed", e)
        }
    }

    companion object {
        /**
         * The constructor is private, so this lazily created instance is the only way to obtain
         * the service.
         */
        val shared: BadgeService by lazy { BadgeService() }
        private const val TAG = "BadgeService"
    }
}
