/*
 * Manages short polls in the Firestore "quickPolls" collection. A live flow streams recent polls
 * and decodes each field with defaults, and suspend functions create a poll, record a vote and
 * close a poll. All calls share the one Firestore instance held by this object. Creating and
 * voting need a signed-in user, and the write methods log or swallow failures instead of throwing,
 * except coroutine cancellation. Votes are stored as a map from user id to option id, so a later
 * vote by the same user replaces the earlier one.
 */
package fr.fendaro.togezer.features.quickpoll

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException

object QuickPollService {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Flow en temps réel des sondages des 7 derniers jours
     */
    fun pollsFlow(): Flow<List<QuickPoll>> = callbackFlow {
        // The cutoff is computed once, when collection starts, so the window does not slide
        // forward while the listener stays open.
        val sevenDaysAgo = java.util.Calendar.getInstance().apply {
            add(java.util.Calendar.DAY_OF_MONTH, -7)
        }.time
        val timestamp = com.google.firebase.Timestamp(sevenDaysAgo)
        // Filters and orders on the same createdAt field, newest first, capped at 30 documents; a
        // poll created exactly at the cutoff is excluded.
        val listener = db.collection("quickPolls")
            .whereGreaterThan("createdAt", timestamp)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(30)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // A listener error reaches collectors as an empty list, which looks the same
                    // as having no recent polls.
                    trySend(emptyList())
                    return@addSnapshotListener
                }

                // A null snapshot also yields an empty list.
                val polls = snapshot?.documents?.mapNotNull { doc ->
                    try {
                        // Lire les options depuis les données brutes
                        val rawOptions = doc.get("options") as? List<*> ?: emptyList<Any>()
                        // Entries that are not maps are dropped, and a missing id or text becomes
                        // an empty string.
                        val options = rawOptions.mapNotNull { raw ->
                            val map = raw as? Map<*, *> ?: return@mapNotNull null
                            PollOption(
                                id = map["id"] as? String ?: "",
                                text = map["text"] as? String ?: ""
                            )
                        }

                        // Lire les votes depuis les données brutes
                        @Suppress("UNCHECKED_CAST")
                        val rawVotes = doc.get("votes") as? Map<String, String> ?: emptyMap()

                        // Missing strings fall back to defaults, while bandId, bandName and both
                        // timestamps stay null when absent.
                        QuickPoll(
                            id = doc.id,
                            title = doc.getString("title") ?: "",
                            emoji = doc.getString("emoji") ?: "🗳️",
                            creatorUID = doc.getString("creatorUID") ?: "",
                            creatorName = doc.getString("creatorName") ?: "",
                            bandId = doc.getString("bandId"),
                            bandName = doc.getString("bandName"),
                            options = options,
                            votes = rawVotes,
                            status = doc.getString("status") ?: "open",
                            createdAt = doc.getTimestamp("createdAt"),
                            expiresAt = doc.getTimestamp("expiresAt")
                        )
                    } catch (e: Exception) {
                        // A document that throws while decoding is skipped, and the remaining
                        // polls are still emitted.
                        null
                    }
                } ?: emptyList()

                trySend(polls)
            }
        // Removes the Firestore listener when the collector cancels, so the query stops.
        awaitClose { listener.remove() }
    }

    /**
     * Créer un sondage
     */
    suspend fun createPoll(
        title: String,
        emoji: String,
        options: List<String>,
        bandId: String?,
        bandName: String?
    ): String? {
        // Without a signed-in user the method returns null and writes nothing.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null
        val displayName = FirebaseAuth.getInstance().currentUser?.displayName ?: ""
        val id = UUID.randomUUID().toString()
        val now = Date()
        // Expiry is 24 hours after creation; for example, a poll created at 10:00 expires at 10:00
        // the next day.
        val calendar = Calendar.getInstance().apply {
            time = now
            add(Calendar.HOUR, 24)
        }
        val expiresAt = calendar.time

        // Each option gets its own random id, which vote later receives as optionId.
        val pollOptions = options.map { text ->
            mapOf(
                "id" to UUID.randomUUID().toString(),
                "text" to text
            )
        }

        val pollData = hashMapOf(
            "title" to title,
            "emoji" to emoji,
            "creatorUID" to uid,
            "creatorName" to displayName,
            "bandId" to bandId,
            "bandName" to bandName,
            "options" to pollOptions,
            "votes" to emptyMap<String, String>(),
            "status" to "open",
            "createdAt" to Timestamp(now),
            "expiresAt" to Timestamp(expiresAt)
        )

        return try {
            // The id is generated locally, so set creates the document under it and the method
            // returns that same id.
            db.collection("quickPolls").document(id).set(pollData).await()
            android.util.Log.d("QuickPoll", "🟩 Sondage créé: $id")
            id
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow it.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("QuickPoll", "🟥 ${e.message}")
            null
        }
    }

    /**
     * Voter
     */
    suspend fun vote(pollId: String, optionId: String) {
        // Without a signed-in user the vote is silently ignored.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        try {
            // The dotted path changes only this user's entry in the votes map, and a failed
            // update, for example on a missing poll, is only logged.
            db.collection("quickPolls").document(pollId)
                .update("votes.$uid", optionId)
                .await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e("QuickPoll", "🟥 vote: ${e.message}")
        }
    }

    /**
     * Clôturer un sondage
     */
    suspend fun closePoll(pollId: String) {
        try {
            // Errors other than cancellation are discarded without any log.
            db.collection("quickPolls").document(pollId)
                .update(mapOf("status" to "closed", "closedAt" to Timestamp.now()))
                .await()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
    }
}
