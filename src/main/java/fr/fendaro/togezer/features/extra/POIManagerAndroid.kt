/*
 * Keeps an in-memory list of a user's points of interest in step with the pois subcollection under
 * users/{uid} in Firestore. loadForUser replaces the list from a fetch. add and remove write to
 * Firestore first and update the list only after that write succeeds. The list is singleton state,
 * holding whatever was last loaded plus later changes, whichever uid those changes used.
 */
package fr.fendaro.togezer.features.extra

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.GeoPoint
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

// ════════════════════════════════════════════════════════════════════════════
// POINTS D'INTÉRÊT — Android implementation
// ════════════════════════════════════════════════════════════════════════════

object POIManagerAndroid {
    /**
     * pois and the unfiltered branch of filterByCategory hand out this same object rather than a
     * copy, so callers see later loads, adds and removes.
     */
    private val _pois = mutableListOf<PointOfInterest>()
    val pois: List<PointOfInterest> get() = _pois

    suspend fun loadForUser(uid: String) {
        try {
            // If the fetch fails, the exception skips the clear below, leaving the previous list
            // in place.
            val snap = db.collection("users").document(uid)
                .collection("pois").get().await()
            _pois.clear()
            _pois.addAll(snap.documents.mapNotNull { doc ->
                val data = doc.data ?: return@mapNotNull null
                val geo = data["location"] as? GeoPoint
                PointOfInterest(
                    id          = doc.id,
                    name        = data["name"] as? String ?: "",
                    category    = try { POICategory.valueOf(data["category"] as? String ?: "") }
                                  catch (_: Exception) { POICategory.OTHER },
                    latitude    = geo?.latitude ?: 0.0,
                    longitude   = geo?.longitude ?: 0.0,
                    description = data["description"] as? String ?: "",
                    rating      = (data["rating"] as? Number)?.toFloat() ?: 0f
                )
            })
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of being swallowed
            // by the generic catch below; other errors leave the list as it was.
            throw e
        } catch (_: Exception) { /* silencieux */ }
    }

    suspend fun add(uid: String, poi: PointOfInterest): String {
        // Category is stored by enum name so that loadForUser can rebuild it with valueOf, and
        // createdAt is set by the server. Errors are not caught here and reach the caller.
        val docRef = db.collection("users").document(uid).collection("pois").add(
            hashMapOf(
                "name"        to poi.name,
                "category"    to poi.category.name,
                "location"    to GeoPoint(poi.latitude, poi.longitude),
                "description" to poi.description,
                "rating"      to poi.rating,
                "createdAt"   to FieldValue.serverTimestamp()
            )
        ).await()
        // The local copy takes the Firestore-generated id, replacing whatever id the caller
        // passed.
        _pois.add(poi.copy(id = docRef.id))
        return docRef.id
    }

    suspend fun remove(uid: String, poiId: String) {
        // The local entry is removed only after the remote delete completes, so a failed delete
        // leaves the local list unchanged.
        db.collection("users").document(uid).collection("pois").document(poiId).delete().await()
        _pois.removeAll { it.id == poiId }
    }

    /**
     * A null category means no filter and returns the live list itself; any other value returns a
     * new filtered snapshot.
     */
    fun filterByCategory(category: POICategory?): List<PointOfInterest> =
        if (category == null) _pois else _pois.filter { it.category == category }
}
