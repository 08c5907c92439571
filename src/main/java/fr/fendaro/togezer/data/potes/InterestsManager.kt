/*
 * Keeps the user's chosen interest category IDs in memory, copies each change to
 * SharedPreferences, and syncs them with the "interests" field of the signed-in user's Firestore
 * document. The set starts empty until loadFromLocal or a non-empty remote load fills it.
 * Firestore errors are logged and swallowed, but cancellation is rethrown.
 */
package fr.fendaro.togezer.data.potes

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class InterestsManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("togezer", Context.MODE_PRIVATE)
    private val db = FirebaseFirestore.getInstance()
    private val prefsKey = "togezer.selectedInterests"

    var selectedIDs: Set<String> = emptySet()
        private set

    val selected: List<InterestCategory>
        get() = InterestCategory.all.filter { it.id in selectedIDs }

    fun toggle(categoryId: String) {
        // Replaces the set rather than mutating it, so toggling the same ID twice restores the
        // original selection.
        selectedIDs = if (categoryId in selectedIDs) selectedIDs - categoryId else selectedIDs + categoryId
        saveToLocal()
    }

    fun loadFromLocal() {
        selectedIDs = prefs.getStringSet(prefsKey, emptySet()) ?: emptySet()
    }

    private fun saveToLocal() {
        prefs.edit().putStringSet(prefsKey, selectedIDs).apply()
    }

    suspend fun saveToFirebase() {
        // Without a signed-in user nothing is sent and no error is logged.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        try {
            db.collection("users").document(uid)
                .update("interests", selectedIDs.toList())
                .await()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not logged as a failed save.
            throw e
        } catch (e: Exception) {
            Log.e("InterestsMgr", "🟥 Erreur save: ${e.message}")
        }
    }

    suspend fun loadFromFirebase() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        try {
            val doc = db.collection("users").document(uid).get().await()
            // A missing or non-list field leaves the selection unchanged, and non-string entries
            // are dropped, so ["a", 3] gives {"a"}.
            val interests = (doc.get("interests") as? List<*> ?: return).filterIsInstance<String>()
            val ids = interests.toSet()
            // An empty remote list does not overwrite the local selection
            if (ids.isNotEmpty()) {
                selectedIDs = ids
                saveToLocal()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("InterestsMgr", "🟥 Erreur load: ${e.message}")
        }
    }
}
