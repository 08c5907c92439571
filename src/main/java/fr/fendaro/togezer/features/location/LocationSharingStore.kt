package fr.fendaro.togezer.features.location

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Shares the user's position for a limited time via a shareable
 * session id (Firestore-backed). SharedPreferences persistence survives process death.
 *
 * Firestore collection: `locationShares`.
 */
class LocationSharingStore private constructor() {
    private val TAG = "LocationSharingStore"

    /**
     * A value of 0 seconds marks a session with no chosen length; startSharing substitutes its own
     * limit.
     */
    enum class Duration(val seconds: Int) {
        OneHour(3600), TwoHours(7200), UntilStop(0);

        fun label(isEN: Boolean): String = when (this) {
            OneHour -> if (isEN) "1 hour" else "1 heure"
            TwoHours -> if (isEN) "2 hours" else "2 heures"
            UntilStop -> if (isEN) "Until I stop" else "Jusqu'a l'arret"
        }
    }

    @Serializable
    data class LocationSharingSession(
        val id: String,
        val userID: String,
        val userName: String,
        var latitude: Double,
        var longitude: Double,
        val startedAtMillis: Long,
        val expiresAtMillis: Long,
        var isActive: Boolean
    ) {
        val startedAt: Date get() = Date(startedAtMillis)
        val expiresAt: Date get() = Date(expiresAtMillis)

        val shareLink: String get() = "togezer://share/$id"
        val shareLinkHttps: String get() = "https://share-app.example/share/$id"
    }

    private val COLLECTION = "locationShares"
    private val UPDATE_INTERVAL_MS = 15_000L

    private val _activeSession = MutableStateFlow<LocationSharingSession?>(null)
    val activeSession: StateFlow<LocationSharingSession?> = _activeSession.asStateFlow()

    private val _isSharing = MutableStateFlow(false)
    val isSharing: StateFlow<Boolean> = _isSharing.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var currentUID = ""
    private var currentDisplayName = ""
    private var db: FirebaseFirestore? = null
    private var prefs: SharedPreferences? = null
    private var sessionListener: ListenerRegistration? = null
    /**
     * The SupervisorJob keeps one failed launch from cancelling the others. Main is used so the
     * state flows are written from one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var updateJob: Job? = null

    /**
     * Keys in the stored JSON that the class does not declare are skipped instead of failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val KEY_SESSION = "active_session"
    private val PREFS_NAME = "togezer.sharing"

    companion object {
        val shared: LocationSharingStore by lazy { LocationSharingStore() }
    }

    fun init(context: Context, uid: String, displayName: String) {
        // Only the first call takes effect. Later identity changes must go through updateIdentity,
        // which affects only sessions started afterwards.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        db = FirebaseFirestore.getInstance()
        currentUID = uid
        currentDisplayName = displayName
        loadPersistedSession()
    }

    fun updateIdentity(uid: String, displayName: String) {
        currentUID = uid
        currentDisplayName = displayName
    }

    suspend fun startSharing(latitude: Double, longitude: Double, duration: Duration) {
        val db = db ?: run {
            _error.value = "LocationSharingStore not initialized"
            return
        }

        try {
            val now = System.currentTimeMillis()
            // UntilStop has 0 seconds, so it is given a fixed 24-hour ceiling instead: now +
            // 86,400,000 ms. OneHour gives now + 3,600,000 ms.
            val expiresMs = now + if (duration == Duration.UntilStop) 24L * 3600 * 1000 else duration.seconds * 1000L
            val sessionId = UUID.randomUUID().toString()

            val session = LocationSharingSession(
                id = sessionId, userID = currentUID, userName = currentDisplayName,
                latitude = latitude, longitude = longitude,
                startedAtMillis = now, expiresAtMillis = expiresMs, isActive = true
            )

            val data = mapOf(
                "id" to session.id, "userID" to session.userID, "userName" to session.userName,
                "latitude" to session.latitude, "longitude" to session.longitude,
                "startedAt" to Timestamp(Date(now)), "expiresAt" to Timestamp(Date(expiresMs)),
                "isActive" to true
            )

            // The remote document is written before any local state changes, so a failed write
            // leaves no half-started session, no persisted entry and no timer.
            withContext(Dispatchers.IO) { db.collection(COLLECTION).document(sessionId).set(data).await() }

            _activeSession.value = session
            _isSharing.value = true
            persistSession(session)
            startUpdateTimer()
            observeRemoteSession(sessionId)
            _error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "startSharing failed", e)
            _error.value = e.message
        }
    }

    fun stopSharing() {
        // The timer and the remote listener are detached first. The listener calls stopSharing
        // itself when the document turns inactive, and detaching it avoids further callbacks
        // during teardown.
        updateJob?.cancel(); updateJob = null
        sessionListener?.remove(); sessionListener = null

        // The id is captured before the session is cleared below, because the launched remote
        // update runs later.
        val sessionId = _activeSession.value?.id

        if (sessionId != null) {
            // The remote deactivation is fire-and-forget. Local state is cleared at once even if
            // this update fails, and the failure is only logged.
            scope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        db?.collection(COLLECTION)?.document(sessionId)
                            ?.update(mapOf("isActive" to false))
                            ?.await()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "stopSharing remote update failed", e)
                }
            }
        }

        _activeSession.value = null
        _isSharing.value = false
        // The persisted entry is removed so a restart does not restore a stopped session.
        prefs?.edit()?.remove(KEY_SESSION)?.apply()
    }

    fun updateLocation(latitude: Double, longitude: Double) {
        // Without an active session this does nothing, neither locally nor remotely.
        val sessionId = _activeSession.value?.id ?: return
        // The local copy is updated immediately, regardless of whether the remote write below
        // succeeds.
        _activeSession.value = _activeSession.value?.copy(latitude = latitude, longitude = longitude)

        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    db?.collection(COLLECTION)?.document(sessionId)
                        ?.update(
                            mapOf(
                                "latitude" to latitude,
                                "longitude" to longitude,
                                "updatedAt" to Timestamp.now()
                            )
                        )
                        ?.await()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "updateLocation failed", e)
            }
        }
    }

    private fun observeRemoteSession(sessionId: String) {
        // Any earlier listener is removed so at most one document is observed at a time.
        sessionListener?.remove()
        sessionListener = db?.collection(COLLECTION)?.document(sessionId)?.addSnapshotListener { snapshot, error ->
            if (error != null || snapshot == null || !snapshot.exists()) return@addSnapshotListener
            // A document without a boolean isActive is left alone.
            val isActive = snapshot.getBoolean("isActive") ?: return@addSnapshotListener
            if (!isActive) stopSharing()
        }
    }

    private fun startUpdateTimer() {
        updateJob?.cancel()
        updateJob = scope.launch {
            // The loop re-checks the flag only every 15 seconds, so it may outlive stopSharing by
            // up to one interval unless cancelled.
            while (_isSharing.value) {
                delay(UPDATE_INTERVAL_MS)
                val s = _activeSession.value
                if (s != null && System.currentTimeMillis() >= s.expiresAtMillis) {
                    stopSharing()
                    break
                }
            }
        }
    }

    private fun persistSession(s: LocationSharingSession) {
        try {
            val encoded = json.encodeToString(s)
            prefs?.edit()?.putString(KEY_SESSION, encoded)?.apply()
        } catch (e: Exception) {
            Log.w(TAG, "persistSession failed", e)
        }
    }

    private fun loadPersistedSession() {
        val p = prefs ?: return
        val encoded = p.getString(KEY_SESSION, null) ?: return
        try {
            val saved = json.decodeFromString<LocationSharingSession>(encoded)
            // Only a session that is still active and not past its expiry is restored. Anything
            // else is discarded so it is not restored again.
            if (saved.isActive && saved.expiresAtMillis > System.currentTimeMillis()) {
                _activeSession.value = saved
                _isSharing.value = true
                startUpdateTimer()
                observeRemoteSession(saved.id)
            } else {
                p.edit().remove(KEY_SESSION).apply()
            }
        } catch (e: Exception) {
            Log.w(TAG, "loadPersistedSession failed", e)
            // An entry that cannot be decoded is deleted so the same failure does not repeat on
            // every start.
            p.edit().remove(KEY_SESSION).apply()
        }
    }
}
