package fr.fendaro.togezer.features.petals

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/**
 * Persiste la préférence utilisateur de mode d'interaction petals
 * (arabesque vs tap), avec sync Firestore.
 *
 * 2 couches :
 *  - **Local SharedPreferences** pour la lecture synchrone.
 *  - **Firestore** `users/{uid}.preferences.petalsInputMode` pour
 *    que le choix suive l'user sur ses autres devices.
 *
 * À chaque [setMode], on écrit local + Firestore en fire-and-forget
 * (le local suit même si le réseau plante). [syncFromFirestore]
 * récupère la valeur cloud et l'écrit localement si elle diffère.
 */
class PetalsPreferencesStore(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Lit la valeur locale (synchrone). Fallback ARABESQUE. */
    fun getMode(): PetalsInputMode {
        // A missing key yields the ARABESQUE id; any other unknown string is left to fromId.
        val raw = prefs.getString(KEY_MODE, PetalsInputMode.ARABESQUE.id)
        return PetalsInputMode.fromId(raw)
    }

    /**
     * Persiste localement immédiatement, et propage vers Firestore en
     * best-effort. Si l'user n'est pas connecté, le cloud est skipped
     * et le local reste source de vérité.
     */
    fun setMode(mode: PetalsInputMode) {
        // apply() writes memory at once and disk in the background, so getMode() sees the new
        // value before the Firestore call even starts.
        prefs.edit().putString(KEY_MODE, mode.id).apply()
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return
        FirebaseFirestore.getInstance()
            .collection("users")
            .document(uid)
            .set(
                mapOf("preferences" to mapOf("petalsInputMode" to mode.id)),
                SetOptions.merge(),
            )
            .addOnFailureListener { exc ->
                Log.w("PetalsPrefs", "sync write echoue : ${exc.message}")
            }
    }

    /**
     * Récupère la préférence depuis Firestore et l'écrit en local
     * si elle est valide et diffère de la valeur locale.
     *
     * Suspend = laisse le caller décider du scope.
     */
    suspend fun syncFromFirestore() {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return
        try {
            val snap = FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)
                .get()
                .await()
            @Suppress("UNCHECKED_CAST")
            val preferences = snap.get("preferences") as? Map<String, Any> ?: return
            val cloudId = preferences["petalsInputMode"] as? String ?: return
            // Only the two known ids are copied locally, so an unknown cloud value never
            // overwrites a valid local choice. Skipping equal values avoids a redundant write that
            // would wake modeFlow listeners for nothing.
            if ((cloudId == "arabesque" || cloudId == "tap") &&
                cloudId != getMode().id) {
                prefs.edit().putString(KEY_MODE, cloudId).apply()
            }
        } catch (cancel: CancellationException) {
            // Rethrown so that cancelling the calling coroutine still stops it; the generic catch
            // below would otherwise swallow it and only log.
            throw cancel
        } catch (throwable: Exception) {
            Log.w("PetalsPrefs", "sync read echoue : ${throwable.message}")
        }
    }

    /**
     * Flow réactif du mode (re-émet à chaque change).
     */
    fun modeFlow(): Flow<PetalsInputMode> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_MODE) {
                trySend(getMode())
            }
        }
        // The listener is registered before the first emission, so a change made in between is
        // still delivered, at worst as a duplicate.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Émission initiale : on annonce la valeur courante.
        trySend(getMode())
        // Unregistering when the collector stops keeps the listener from outliving the flow.
        awaitClose {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }.map { it }

    companion object {
        private const val PREFS_NAME = "togezer.petals"
        /**
         * Renaming this key or PREFS_NAME orphans values already stored on devices.
         */
        private const val KEY_MODE = "plan.petalsInputMode"
    }
}
