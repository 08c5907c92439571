/*
 * Caches experience suggestions per trip in one Firestore document whose id is the trip id. fetch
 * rebuilds an ExperienceSuggestionsDoc from loosely typed fields, filling defaults, while save
 * replaces the whole document stamped with the signed-in user and current time, and delete removes
 * it. Each call runs Firestore work on the IO dispatcher, rethrows coroutine cancellation and only
 * logs other errors, so callers get null or nothing instead of exceptions.
 */
package fr.fendaro.togezer.features.gamification

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Gère la lecture/écriture des suggestions d'expériences en Firestore.
 * Collection : `experienceSuggestions/{tripId}`
 *
 * - Sert de cache pour les suggestions générées.
 * - Source de vérité côté Firestore.
 */
class ExperienceSuggestionsManager private constructor() {

    companion object {
        private const val TAG = "SuggestionsManager"
        private const val COLLECTION = "experienceSuggestions"

        /**
         * The constructor is private, so this lazily created instance, built on first access, is
         * the only one.
         */
        val shared: ExperienceSuggestionsManager by lazy { ExperienceSuggestionsManager() }
    }

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Récupère le doc cache s'il existe. Retourne null sinon.
     */
    suspend fun fetch(tripId: String): ExperienceSuggestionsDoc? {
        // Any thrown error ends as null, so callers cannot tell a failure from a cache miss.
        return try {
            val snap = withContext(Dispatchers.IO) {
                db.collection(COLLECTION).document(tripId).get().await()
            }
            // The return exits fetch with null from inside the try, without logging a cache hit.
            if (!snap.exists()) return null

            val data = snap.data ?: return null

            @Suppress("UNCHECKED_CAST")
            val rawSuggestions = data["suggestions"] as? List<Map<String, Any>> ?: emptyList()
            val suggestions = rawSuggestions.map { raw ->
                ExperienceOffer(
                    id = raw["id"] as? String ?: "",
                    title = raw["title"] as? String ?: "",
                    description = raw["description"] as? String ?: "",
                    category = raw["category"] as? String ?: "",
                    priceEur = (raw["priceEur"] as? Number)?.toDouble(),
                    durationMinutes = (raw["durationMinutes"] as? Number)?.toInt(),
                    imageURL = raw["imageURL"] as? String,
                    bookingURL = raw["bookingURL"] as? String,
                    provider = raw["provider"] as? String ?: "viator",
                )
            }

            val result = ExperienceSuggestionsDoc(
                tripId = tripId,
                generatedAt = (data["generatedAt"] as? Timestamp)?.toDate() ?: Date(),
                generatedBy = data["generatedBy"] as? String ?: "",
                suggestions = suggestions,
                categories = (data["categories"] as? List<String>) ?: emptyList(),
                rationale = data["rationale"] as? String ?: "",
                memberUIDs = (data["memberUIDs"] as? List<String>) ?: emptyList(),
            )
            Log.d(TAG, "cache hit for trip=$tripId generated=${result.generatedAt}")
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "no cache for trip=$tripId : ${e.message}")
            null
        }
    }

    /**
     * Sauvegarde le résultat. Soft-fail (avertissement loggé) en cas d'erreur.
     */
    suspend fun save(
        tripId: String,
        suggestions: List<ExperienceOffer>,
        categories: List<String>,
        rationale: String,
        memberUIDs: List<String>,
    ) {
        // Without a signed-in user nothing is written and nothing is logged.
        val uid = auth.currentUser?.uid ?: return
        try {
            // Null offer fields stay in the map and are written as null values, which fetch reads
            // back as null.
            val payload: Map<String, Any?> = mapOf(
                "tripId" to tripId,
                "generatedAt" to Timestamp.now(),
                "generatedBy" to uid,
                "suggestions" to suggestions.map { s ->
                    mapOf(
                        "id" to s.id,
                        "title" to s.title,
                        "description" to s.description,
                        "category" to s.category,
                        "priceEur" to s.priceEur,
                        "durationMinutes" to s.durationMinutes,
                        "imageURL" to s.imageURL,
                        "bookingURL" to s.bookingURL,
                        "provider" to s.provider,
                    )
                },
                "categories" to categories,
                "rationale" to rationale,
                "memberUIDs" to memberUIDs,
            )
            withContext(Dispatchers.IO) {
                // set without merge options replaces the whole document, dropping any fields this
                // payload lacks.
                db.collection(COLLECTION).document(tripId).set(payload).await()
            }
            Log.d(TAG, "saved ${suggestions.size} suggestions for trip=$tripId")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "save failed for trip=$tripId", e)
            // soft-fail
        }
    }

    /**
     * Supprime le cache.
     */
    suspend fun delete(tripId: String) {
        try {
            withContext(Dispatchers.IO) {
                // Removes the whole document for the trip, so the next fetch returns null.
                db.collection(COLLECTION).document(tripId).delete().await()
            }
            Log.d(TAG, "deleted cache for trip=$tripId")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The failure is only logged; the caller gets no signal and the cache may remain.
            Log.w(TAG, "delete failed for trip=$tripId", e)
        }
    }
}
