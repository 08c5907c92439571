/*
 * Turns Firestore documents into per-user lists of events, private events, trips, shared flats and
 * kitties. Each flow method registers snapshot listeners inside callbackFlow, parses every
 * document with a matching parser, and emits the parsed list. A parser returns null to drop a
 * document, and mapNotNull removes those nulls. Listeners stay registered until the collector
 * cancels, and awaitClose then removes them. eventsFlow merges two listeners on the "events"
 * collection through two lists they share, while mesEvenements is a single parallel fetch that
 * returns raw snapshots.
 */
package fr.fendaro.togezer.data.events

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Repository Firestore pour les 5 types d'événements.
 * Utilise snapshotListener (temps réel).
 */
class EventsRepository {

    /**
     * Shared by every flow and by the one-shot load, so all listeners and queries go through the
     * same Firestore instance.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * Used only by formatDate, with a French weekday-day-month pattern.
     */
    private val dateFmt = SimpleDateFormat("EEE d MMM", Locale.FRANCE)

    // ── Classiques ──────────────────────────────────────────────
    // On fait 2 listeners séparés (organisateur + participant) et on merge

    /**
     * Flow temps réel des événements de l'utilisateur.
     * Fusionne organizerFirebaseUID + participantUIDs.
     */
    fun eventsFlow(uid: String): Flow<List<FirestoreEvent>> = callbackFlow {
        // These two lists are shared between the listener callbacks and merge. Each listener
        // replaces only its own list, so every merge combines the latest snapshot from both sides.
        var orgaResults: List<FirestoreEvent> = emptyList()
        var partResults: List<FirestoreEvent> = emptyList()

        fun merge() {
            // If the user both organizes and participates in event A, A appears in both lists.
            // distinctBy keeps the first copy, which is the organizer one. Events with a null
            // date, including TBD ones, get Long.MAX_VALUE and sort last. The sort is stable, so
            // equal seconds keep their merged order.
            val all = (orgaResults + partResults).distinctBy { it.id }
                .sortedBy { it.date?.seconds ?: Long.MAX_VALUE }
            // Listener callbacks cannot suspend, so the non-suspending trySend is used and its
            // result is not checked.
            trySend(all)
            Log.d("EventsRepo", "🟩 ${all.size} events (orga=${orgaResults.size} + part=${partResults.size})")
        }

        // Listener 1 : événements où je suis organisateur
        val ecouteOrganisateur = db.collection("events")
            .whereEqualTo("organizerFirebaseUID", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) { Log.e("EventsRepo", "🟥 events orga: ${err.message}"); return@addSnapshotListener }
                // On error this side keeps its previous list and nothing is emitted, unlike the
                // other flows, which emit an empty list. A null snapshot resets this side to
                // empty.
                orgaResults = snap?.documents?.mapNotNull { parseEvent(it) } ?: emptyList()
                // The first emission can arrive before the participant listener has reported, so
                // early lists may contain organizer events only.
                merge()
            }

        // Listener 2 : événements où je suis participant
        val ecouteParticipant = db.collection("events")
            .whereArrayContains("participantUIDs", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) { Log.e("EventsRepo", "🟥 events part: ${err.message}"); return@addSnapshotListener }
                partResults = snap?.documents?.mapNotNull { parseEvent(it) } ?: emptyList()
                merge()
            }

        // Suspends until the collector cancels, then unregisters both listeners so no callback
        // runs after the flow is closed.
        awaitClose { ecouteOrganisateur.remove(); ecouteParticipant.remove() }
    }

    /** Charge les événements 1 fois (participant + organisateur en parallèle) */
    suspend fun mesEvenements(uid: String): List<DocumentSnapshot> = coroutineScope {
        // Both queries start at once and are awaited together. The participant documents come
        // first, so on a duplicate id the participant snapshot is kept. Documents are returned
        // unparsed.
        val events = db.collection("events")
        val d1 = async { events.whereArrayContains("participantUIDs", uid).get().await() }
        val d2 = async { events.whereEqualTo("organizerFirebaseUID", uid).get().await() }
        (d1.await().documents + d2.await().documents).distinctBy { it.id }
    }

    /**
     * Returns null when the title is missing, because the return leaves before the constructor
     * runs, or when any exception is thrown. eventsFlow drops these nulls.
     */
    private fun parseEvent(doc: DocumentSnapshot): FirestoreEvent? { return try {
        @Suppress("UNCHECKED_CAST")
        val participants = doc.get("participants") as? List<*> ?: doc.get("participantUIDs") as? List<*> ?: emptyList<Any?>()
        FirestoreEvent(
            id         = doc.id,
            title      = doc.getString("title") ?: return null,
            // A date still to be fixed is none: the lists neither show nor close the plan by it.
            date       = doc.getTimestamp("date").takeUnless { doc.getBoolean("dateIsTBD") == true },
            location   = doc.getString("placeName") ?: "",
            membersCount = participants.size,
            status     = doc.getString("status") ?: "scheduled",
            organizerFirebaseUID = doc.getString("organizerFirebaseUID") ?: "",
            emoji      = doc.getString("emoji") ?: "📅",
            isCagnotteOnly = doc.getBoolean("isCagnotteOnly") ?: false,
            cagnotteJSON = doc.getString("cagnotteJSON"),
            isConfirmed = doc.getBoolean("isConfirmed") ?: doc.getBoolean("isLaunched") ?: false,
            isCancelled = doc.getBoolean("isCancelled") ?: false,
            isOrchestrating = doc.getBoolean("isOrchestrating") ?: false
        )
    } catch (e: Exception) {
        // This is the only parser that logs its failures; the others return null silently.
        Log.e("EventsRepo", "🟥 parse event ${doc.id}: ${e.message}")
        null
    } }

    // ── Événements privés (NT) ───────────────────────────────────

    fun ntEventsFlow(uid: String): Flow<List<FirestoreNT>> = callbackFlow {
        // Matches only documents where the user is primaryOrganizer.
        val listener = db.collection("privateEvents")
            .whereEqualTo("primaryOrganizer", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Log.e("EventsRepo", "🟥 NT: ${err.message}")
                    // An error emits an empty list, so collectors see their list cleared rather
                    // than kept.
                    trySend(emptyList()); return@addSnapshotListener
                }
                val list = snap?.documents?.mapNotNull { parseNt(it) } ?: emptyList()
                trySend(list)
                Log.d("EventsRepo", "🟩 ${list.size} NT chargés")
            }
        awaitClose { listener.remove() }
    }

    /**
     * When "kindEmoji" is missing, the emoji is derived from "kind" through kindToEmoji. An absent
     * kind maps to the fallback emoji.
     */
    private fun parseNt(doc: DocumentSnapshot): FirestoreNT? { return try {
        FirestoreNT(
            id            = doc.id,
            title         = doc.getString("title") ?: return null,
            kind          = doc.getString("kind") ?: "",
            kindEmoji     = doc.getString("kindEmoji") ?: kindToEmoji(doc.getString("kind") ?: ""),
            startDate     = doc.getTimestamp("startDate"),
            status        = doc.getString("status") ?: "draft",
            primaryOrganizer = doc.getString("primaryOrganizer") ?: "",
            themeColor    = doc.getString("themeColor") ?: "#6C5CE7"
        )
    } catch (e: Exception) { null } }

    // ── Trips ────────────────────────────────────────────────────

    fun tripsFlow(uid: String): Flow<List<FirestoreTrip>> = callbackFlow {
        // Membership is tested on "memberUIDs", while the count in parseTrip prefers "members".
        val listener = db.collection("trips")
            .whereArrayContains("memberUIDs", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Log.e("EventsRepo", "🟥 trips: ${err.message}")
                    trySend(emptyList()); return@addSnapshotListener
                }
                val list = snap?.documents?.mapNotNull { parseTrip(it) } ?: emptyList()
                trySend(list)
                Log.d("EventsRepo", "🟩 ${list.size} trips chargés")
            }
        awaitClose { listener.remove() }
    }

    /**
     * Start and end dates stay null when absent, and destination may be null.
     */
    private fun parseTrip(doc: DocumentSnapshot): FirestoreTrip? { return try {
        @Suppress("UNCHECKED_CAST")
        val members = doc.get("members") as? List<*> ?: doc.get("memberUIDs") as? List<*> ?: emptyList<Any?>()
        FirestoreTrip(
            id         = doc.id,
            title      = doc.getString("title") ?: return null,
            startDate  = doc.getTimestamp("startDate"),
            endDate    = doc.getTimestamp("endDate"),
            destination = doc.getString("destination"),
            membersCount = members.size,
            status     = doc.getString("status") ?: "draft",
            organizerUID = doc.getString("organizerUID") ?: ""
        )
    } catch (e: Exception) { null } }

    // ── Colocations ──────────────────────────────────────────────

    fun colocsFlow(uid: String): Flow<List<FirestoreColoc>> = callbackFlow {
        // Same listener pattern as tripsFlow, on the "colocations" collection.
        val listener = db.collection("colocations")
            .whereArrayContains("memberUIDs", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Log.e("EventsRepo", "🟥 colocs: ${err.message}")
                    trySend(emptyList()); return@addSnapshotListener
                }
                val list = snap?.documents?.mapNotNull { parseColoc(it) } ?: emptyList()
                trySend(list)
                Log.d("EventsRepo", "🟩 ${list.size} colocs chargés")
            }
        awaitClose { listener.remove() }
    }

    /**
     * balance defaults to 0.0 when it is absent or not a number.
     */
    private fun parseColoc(doc: DocumentSnapshot): FirestoreColoc? { return try {
        @Suppress("UNCHECKED_CAST")
        val members = doc.get("members") as? List<*> ?: doc.get("memberUIDs") as? List<*> ?: emptyList<Any?>()
        FirestoreColoc(
            id       = doc.id,
            name     = doc.getString("name") ?: return null,
            membersCount = members.size,
            organizerUID = doc.getString("organizerUID") ?: "",
            balance  = doc.getDouble("balance") ?: 0.0
        )
    } catch (e: Exception) { null } }

    // ── Cagnottes (depuis le champ cagnotte des events) ───────────

    fun cagnottesFlow(uid: String): Flow<List<FirestoreCagnotte>> = callbackFlow {
        // Reads the same "events" collection as eventsFlow, but only where the user is in
        // participantUIDs. Events the user only organizes are not matched.
        val listener = db.collection("events")
            .whereArrayContains("participantUIDs", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Log.e("EventsRepo", "🟥 cagnottes: ${err.message}")
                    trySend(emptyList()); return@addSnapshotListener
                }
                val list = snap?.documents?.mapNotNull { parseCagnotte(it) } ?: emptyList()
                trySend(list)
                Log.d("EventsRepo", "🟩 ${list.size} cagnottes chargées")
            }
        awaitClose { listener.remove() }
    }

    private fun parseCagnotte(doc: DocumentSnapshot): FirestoreCagnotte? { return try {
        @Suppress("UNCHECKED_CAST")
        val cagnotte = doc.get("cagnotte") as? Map<*, *> ?: return null
        // Only a literal true closes a kitty. A missing flag or any non-boolean value keeps it
        // listed.
        if (cagnotte["isClosed"] == true) return null
        val contributions = cagnotte["contributions"] as? List<*> ?: emptyList<Any?>()
        // Example: contributions [{amount: 10}, {amount: "5"}, {note: "x"}] give 10 + 0 + 0 =
        // 10.0. Non-map entries and non-numeric amounts each add 0.
        val total = contributions.sumOf { entry ->
            (entry as? Map<*, *>)?.get("amount").let { it as? Number }?.toDouble() ?: 0.0
        }
        // targetAmount stays null when it is absent or not numeric, and a kitty without a string
        // title is dropped.
        FirestoreCagnotte(
            id     = doc.id,
            title  = cagnotte["title"] as? String ?: return null,
            currentAmount = total,
            targetAmount = (cagnotte["targetAmount"] as? Number)?.toDouble()
        )
    } catch (e: Exception) { null } }

    // ── Helpers ──────────────────────────────────────────────────

    fun formatDate(ts: Timestamp?): String = ts?.let { dateFmt.format(it.toDate()) } ?: ""

    /**
     * The kind is lowercased first, so "Birthday" matches. French and English names share a
     * branch, and unknown or empty kinds get the fallback emoji.
     */
    private fun kindToEmoji(kind: String) = when (kind.lowercase()) {
        "anniversaire", "birthday"   -> "🎂"
        "mariage", "wedding"         -> "💍"
        "memorial"                   -> "🕯️"
        "fete", "party"              -> "🎉"
        "graduation"                 -> "🎓"
        "retirement"                 -> "🏖️"
        "babyshower"                 -> "👶"
        else                         -> "✨"
    }
}
