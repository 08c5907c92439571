/*
 * Writes and reads pins in the Firestore proPins collection for the signed-in user. createPin
 * stores a new pin under a random UUID document id, marked unverified and stamped with the owner's
 * UID and creation time. fetchMyPins queries by that same UID and maps each document to a
 * ProPinUI. Both suspend on the Firestore task and turn failures into false or an empty list.
 */
package fr.fendaro.togezer.features.extra

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

object ProPinService {

    private val db = FirebaseFirestore.getInstance()

    suspend fun createPin(name: String, category: String, lat: Double, lon: Double, emoji: String): Boolean {
        // With no signed-in user, nothing is written and false is returned.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return false
        return try {
            db.collection("proPins").document(UUID.randomUUID().toString())
                .set(hashMapOf(
                    "name" to name,
                    "category" to category,
                    "emoji" to emoji,
                    "latitude" to lat,
                    "longitude" to lon,
                    "ownerUID" to uid,
                    "verified" to false,
                    "createdAt" to Timestamp.now()
                )).await()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) { false }
    }

    suspend fun fetchMyPins(): List<ProPinUI> {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return emptyList()
        return try {
            // Missing fields fall back to defaults (empty text, a pin emoji, 0.0 coordinates,
            // unverified), so one incomplete document does not fail the list.
            db.collection("proPins")
                .whereEqualTo("ownerUID", uid)
                .get()
                .await()
                .documents
                .map { doc ->
                    ProPinUI(
                        id = doc.id,
                        name = doc.getString("name") ?: "",
                        category = doc.getString("category") ?: "",
                        emoji = doc.getString("emoji") ?: "📍",
                        lat = doc.getDouble("latitude") ?: 0.0,
                        lon = doc.getDouble("longitude") ?: 0.0,
                        verified = doc.getBoolean("verified") ?: false
                    )
                }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) { emptyList() }
    }
}
