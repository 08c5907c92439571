package fr.fendaro.togezer.data.user

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

/**
 * L'entourage = CONTACTS + BANDES contenant le membre.
 *
 * Les BANDES vivent dans la collection ROOT `/groups`
 * (champ `memberUIDs`).
 */
object MonEntourage {
    private const val TAG = "Entourage037"

    /**
     * UID Firebase de mon ENTOURAGE = mes CONTACTS + les membres de mes BANDES,
     * sans moi-même ni doublons.
     */
    suspend fun uids(): List<String> {
        // With no signed-in user there is no entourage to compute, so an empty list is returned
        // without querying Firestore.
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return emptyList()
        val fs = FirebaseFirestore.getInstance()
        // Insertion order is kept: contacts first, then band members in query order, while
        // repeated UIDs across sources are stored once.
        val out = LinkedHashSet<String>()

        // 1) CONTACTS : users/{me}/contacts
        try {
            val contacts = fs.collection("users").document(me)
                .collection("contacts").get().await()
            for (c in contacts.documents) {
                // Falls back to the document id when the contact has no string "uid" field.
                val contactUid = c.getString("uid") ?: c.id
                contactUid.trim().takeIf { it.isNotBlank() && it != me }?.let { out.add(it) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "🟥 contacts : ${e.message}")
        }

        // 2) BANDES : /groups où je suis dans memberUIDs (collection ROOT)
        try {
            val groups = fs.collection("groups")
                .whereArrayContains("memberUIDs", me)
                .get().await()
            for (g in groups.documents) {
                // Non-string entries are dropped, and a missing or non-list field yields no
                // members for that band.
                val memberUIDs = (g.get("memberUIDs") as? List<*>)
                    ?.mapNotNull { it as? String } ?: emptyList()
                memberUIDs.forEach { u ->
                    u.trim().takeIf { it.isNotBlank() && it != me }?.let { out.add(it) }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "🟥 bandes : ${e.message}")
        }
        return out.toList()
    }
}
