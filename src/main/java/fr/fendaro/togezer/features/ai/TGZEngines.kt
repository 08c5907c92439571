/*
 * Builds insight cards for the signed-in user from Firestore data and can rewrite their text
 * through a backend endpoint. Each generate, evaluate or detect function reads the current user
 * id, runs one or more Firestore queries, filters and ranks the documents in memory, and returns a
 * single TGZInsight or null when its rule does not fire. Every failure except coroutine
 * cancellation is logged and turned into null. The enrich functions post fields of an insight to
 * the backend and return a copy with the reply's text, or null. The functions share only the
 * Firestore handle and the signed-in user lookup, so they can be called in any order.
 */
package fr.fendaro.togezer.features.ai

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.api.TogezerApi
import java.util.concurrent.CancellationException
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.tasks.await

/**
 * Moteurs d'insights TGZ côté client.
 * Backend : Firestore + API Togezer.
 *
 * Requêtes Firestore :
 * - generateRewind() : whereArrayContains (participantUIDs) + whereEqualTo (organizerFirebaseUID)
 * - evaluateSpark() : whereArrayContains (audience) sur userPresence
 * - generateChronicle() : whereEqualTo sur organizerFirebaseUID
 * - detectGhost() : whereArrayContains (memberUIDs) sur groups + whereEqualTo sur organizerFirebaseUID
 */
object TGZEngines {

    /**
     * One Firestore handle, created on first access of the object and reused by every query below.
     */
    private val db = FirebaseFirestore.getInstance()

    /**
     * A getter rather than a stored value, so each call sees whoever is signed in at that moment;
     * a null here makes every generator return null before any query runs.
     */
    private val uid: String? get() = FirebaseAuth.getInstance().currentUser?.uid

    // ═══════════════════════════════════════════════════════════════
    // GENERATE REWIND
    // Insight si le dernier plan passé date d'au moins 14 jours
    // ═══════════════════════════════════════════════════════════════

    suspend fun generateRewind(): TGZInsight? {
        // Local holder for just the fields the rewind message needs; it is visible only inside
        // this function.
        data class SimpleEvent(val title: String, val date: java.util.Date, val placeName: String, val participantCount: Int)

        // Without a signed-in user there is nothing to query, so the function returns null without
        // touching Firestore.
        val myUID = uid ?: return null

        // Both queries run one after the other. A user who both organized and joined an event gets
        // the same document twice, which the distinctBy on document id collapses into one.
        return try {
            // Requête 1 : participantUIDs — events où je suis participant
            val participantSnap = db.collection("events")
                .whereArrayContains("participantUIDs", myUID).get().await()
            // Requête 2 : organizerFirebaseUID — events que j'ai créés
            val organizerSnap = db.collection("events")
                .whereEqualTo("organizerFirebaseUID", myUID).get().await()
            // Merge dédupliqué
            val allDocs = (participantSnap.documents + organizerSnap.documents).distinctBy { it.id }

            // Map + filter + sort
            val events = allDocs.mapNotNull { doc ->
                val date = doc.getTimestamp("date")?.toDate() ?: return@mapNotNull null
                // Future events are dropped, so the newest remaining entry is the most recent plan
                // that has already happened. Events with no date timestamp were already skipped on
                // the line above.
                if (date.after(java.util.Date())) return@mapNotNull null
                SimpleEvent(
                    title = doc.getString("title") ?: "",
                    date = date,
                    placeName = doc.getString("placeName") ?: "",
                    participantCount = (doc.get("participants") as? List<*>)?.size ?: 0
                )
            }.sortedByDescending { it.date }

            // No past event at all means there is no gap to report, so no insight is produced.
            if (events.isEmpty()) return null

            val lastEvent = events.first()
            // Whole days by integer division of milliseconds, truncated toward zero. For example,
            // 13 days and 23 hours gives 13, which stays under the 14-day threshold.
            val daysSinceLast = ((java.util.Date().time - lastEvent.date.time) / 86400000).toInt()

            // Trigger: only if >= 2 weeks
            if (daysSinceLast < 14) return null

            // The same day count goes into both languages and into the metadata, so the card text
            // and any later enrichment always agree.
            val msgFR = "Ça fait $daysSinceLast jours que le groupe ne s'est pas retrouvé !"
            val msgEN = "The group hasn't gotten together in $daysSinceLast days!"
            // The place clause is added only when placeName is non-empty, giving for example
            // Dernier plan : "Picnic" when no place is stored.
            val detailFR = "Dernier plan : \"${lastEvent.title}\"${if (lastEvent.placeName.isNotEmpty()) " à ${lastEvent.placeName}" else ""}"
            val detailEN = "Last plan: \"${lastEvent.title}\"${if (lastEvent.placeName.isNotEmpty()) " at ${lastEvent.placeName}" else ""}"

            TGZInsight(
                id = "rewind_global_${System.currentTimeMillis()}",
                type = "rewind",
                messageFR = msgFR, messageEN = msgEN,
                detailFR = detailFR, detailEN = detailEN,
                actionLabelFR = "Proposer un plan", actionLabelEN = "Suggest a plan",
                metadata = mapOf("daysSince" to "$daysSinceLast", "lastEventTitle" to lastEvent.title)
            )
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            // Generic exceptions become null so a Firestore or parsing error hides the card
            // instead of crashing the caller. CancellationException is rethrown above so coroutine
            // cancellation still propagates.
            Log.e("TGZ", "🟥 Rewind error: ${e.message}"); null
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // SPARK
    // Amis présents à moins de 10 km, pondéré par l'heure et le nombre
    // ═══════════════════════════════════════════════════════════════

    suspend fun evaluateSpark(userLat: Double?, userLon: Double?): TGZInsight? {
        // Both a signed-in user and a full coordinate pair are required; either missing yields
        // null before any query.
        val myUID = uid ?: return null
        if (userLat == null || userLon == null) return null

        return try {
            val now = Timestamp.now()

            // Only presence documents whose audience array includes this user are returned, so
            // visibility is decided by whoever wrote the audience list.
            val audienceSnap = db.collection("userPresence")
                .whereArrayContains("audience", myUID).get().await()

            // Filter noise + proximity + map to names in 1 pass
            val radiusM = 10_000.0
            // A single pass keeps a presence entry only if it is not the user's own, has a future
            // expiresAt, carries both coordinates and lies within 10 km. Each kept entry becomes a
            // triple of (name, distance in metres, document id).
            val nearby = audienceSnap.documents.mapNotNull { doc ->
                if (doc.id == myUID) return@mapNotNull null
                val exp = doc.getTimestamp("expiresAt") ?: return@mapNotNull null
                // Timestamp comparison means an entry that expires exactly now is treated as
                // expired.
                if (exp <= now) return@mapNotNull null
                val lat = doc.getDouble("latitude") ?: return@mapNotNull null
                val lon = doc.getDouble("longitude") ?: return@mapNotNull null
                val name = doc.getString("displayName") ?: "Ami"
                // Both points are in degrees and the result is in metres, matching the 10_000.0
                // radius.
                val dist = haversine(userLat, userLon, lat, lon)
                if (dist > radiusM) null else Triple(name, dist, doc.id)
            }

            // Zero nearby friends ends evaluation before the time-of-day scoring.
            if (nearby.isEmpty()) return null

            // Score
            val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Paris"))
            // Hour and weekday come from the Europe/Paris calendar, not the device zone, so the
            // scoring windows follow that local time.
            val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
            val dow = cal.get(java.util.Calendar.DAY_OF_WEEK)
            val isWeekend = dow == java.util.Calendar.SATURDAY || dow == java.util.Calendar.SUNDAY

            // The first matching branch wins. Weekend 10–22h and weekday 17–21h score 3, weekday
            // 12–14h scores 2, and everything else, including weekend nights, scores 1.
            val timeScore = when {
                isWeekend && hour in 10..22 -> 3
                !isWeekend && hour in 17..21 -> 3
                !isWeekend && hour in 12..14 -> 2
                else -> 1
            }
            // Friend count is bucketed: 1–2 friends score 1, 3–4 score 2, and 5 or more score 3.
            val friendScore = when { nearby.size >= 5 -> 3; nearby.size >= 3 -> 2; else -> 1 }
            // The card needs a combined score of at least 4. A weekday at 18h with 3 friends gives
            // 3+2=5 and shows. A weekday at 13h with 1 friend gives 2+1=3 and is suppressed. A
            // weekday at 8h still shows with 5 friends (1+3).
            if (timeScore + friendScore < 4) return null

            // At most four names are listed, in query order, while the count n still reports every
            // nearby friend.
            val names = nearby.take(4).joinToString(", ") { it.first }
            val n = nearby.size
            TGZInsight(
                id = "spark_${System.currentTimeMillis()}",
                type = "spark",
                messageFR = "⚡ $n pote${if (n > 1) "s" else ""} ${if (n > 1) "sont" else "est"} dans le coin !",
                messageEN = "⚡ $n friend${if (n > 1) "s" else ""} ${if (n > 1) "are" else "is"} nearby!",
                detailFR = "📍 $names à proximité", detailEN = "📍 $names nearby",
                actionLabelFR = "Lancer un plan", actionLabelEN = "Start a plan",
                metadata = mapOf("nearbyCount" to "$n")
            )
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            Log.e("TGZ", "🟥 Spark error: ${e.message}"); null
        }
    }

    /**
     * Great-circle distance between two latitude/longitude pairs in degrees, using a mean Earth
     * radius in metres so the result is in metres.
     */
    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord length; atan2 on sqrt(a) and sqrt(1-a) then gives the
        // central angle.
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    // ═══════════════════════════════════════════════════════════════
    // CHRONICLE
    // Plan passé des 7 derniers jours avec au moins 2 présents
    // ═══════════════════════════════════════════════════════════════

    suspend fun generateChronicle(): TGZInsight? {
        val myUID = uid ?: return null

        return try {
            // Plans older than this instant are out of range, so together with the future check
            // below only the last 7 days are candidates.
            val cutoff = java.util.Date(System.currentTimeMillis() - 604_800_000L) // 7 days

            // organizerFirebaseUID == myUID
            val snap = db.collection("events")
                .whereEqualTo("organizerFirebaseUID", myUID).get().await()

            // Filter + map + sort
            val candidates = snap.documents.mapNotNull { doc ->
                val date = doc.getTimestamp("date")?.toDate() ?: return@mapNotNull null
                // Both bounds are strict comparisons, so an event dated exactly at the cutoff is
                // still kept.
                if (date.after(java.util.Date()) || date.before(cutoff)) return@mapNotNull null
                val participants = doc.get("participants") as? List<*> ?: emptyList<Any>()
                // Only participant entries that are maps with rsvp equal to "yes" count. Plain
                // strings or other rsvp values are ignored, and at least two such entries are
                // needed.
                val yesCount = participants.count { (it as? Map<*, *>)?.get("rsvp") == "yes" }
                if (yesCount < 2) return@mapNotNull null
                val photos = doc.get("photoURLs") as? List<*> ?: emptyList<Any>()
                val title = doc.getString("title") ?: ""
                val placeName = doc.getString("placeName") ?: ""
                // Same truncating day count as rewind; an event 30 hours old gives 1.
                val daysSince = ((java.util.Date().time - date.time) / 86400000).toInt()
                mapOf(
                    "id" to doc.id,
                    "title" to title,
                    "placeName" to placeName,
                    "yesCount" to yesCount,
                    "photoCount" to photos.size,
                    "daysSince" to daysSince
                )
            }.sortedBy { it["daysSince"] as Int }

            // Candidates are sorted by ascending daysSince, so the first is the most recent
            // qualifying plan. When two plans share a day count, their original order decides.
            val newest = candidates.firstOrNull() ?: return null
            val title = newest["title"] as String
            val placeName = newest["placeName"] as String
            val yesCount = newest["yesCount"] as Int
            val photoCount = newest["photoCount"] as Int
            // Kept untyped because it is only interpolated into strings.
            val daysSince = newest["daysSince"]

            val msgFR = "📸 \"$title\"${if (placeName.isNotEmpty()) " à $placeName" else ""} — il y a ${daysSince}j"
            val msgEN = "📸 \"$title\"${if (placeName.isNotEmpty()) " at $placeName" else ""} — ${daysSince}d ago"

            val detailFR = "👥 $yesCount présents${if (photoCount > 0) " · 📸 $photoCount photos" else ""}"
            val detailEN = "👥 $yesCount attendees${if (photoCount > 0) " · 📸 $photoCount photos" else ""}"

            // The share text is French only and is built from the same title, place and attendee
            // count as the card.
            val shareTextFR = "📸 $title${if (placeName.isNotEmpty()) " à $placeName" else ""}\n👥 $yesCount participants\nOrganisé avec Togezer — groupplans.example"

            TGZInsight(
                id = "chronicle_${newest["id"]}",
                type = "chronicle",
                messageFR = msgFR, messageEN = msgEN,
                detailFR = detailFR, detailEN = detailEN,
                actionLabelFR = "Voir les photos", actionLabelEN = "See photos",
                shareText = shareTextFR,
                eventId = newest["id"] as String,
                metadata = mapOf("eventTitle" to title, "attendees" to "$yesCount", "photos" to "$photoCount")
            )
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            Log.e("TGZ", "🟥 Chronicle error: ${e.message}"); null
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // GHOST
    // Membre d'un groupe présent (rsvp yes) à ≥2 plans des 90 derniers jours,
    // présent sur ≥2 plans des 30 derniers jours sans jamais y répondre oui
    // ═══════════════════════════════════════════════════════════════

    suspend fun detectGhost(): TGZInsight? {
        // Participants are kept as maps so the checks below can read firebaseUID, contact, rsvp
        // and name.
        data class SimpleEvent(val participants: List<Map<*, *>>, val date: java.util.Date)

        val myUID = uid ?: return null

        return try {
            // 1. Mes groupes
            val groupSnap = db.collection("groups")
                .whereArrayContains("memberUIDs", myUID).get().await()

            // Map + filter in 1 pass
            val groups = groupSnap.documents.mapNotNull { g ->
                val name = g.getString("name") ?: return@mapNotNull null
                // Non-string entries in memberUIDs are dropped, and a missing list gives a group
                // with no members to scan.
                val members = (g.get("memberUIDs") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                Triple(g.id, name, members)
            }

            // 2. Events organisés des 90 derniers jours
            val cutoff90 = java.util.Date(System.currentTimeMillis() - 90L * 86400000L)
            // 30 derniers jours — pas de requête Firestore supplémentaire
            val cutoff30Ts = java.util.Date(System.currentTimeMillis() - 30L * 86400000L)

            // Only events this user organized are examined, so a member's attendance at plans
            // organized by others is not seen.
            val eventSnap = db.collection("events")
                .whereEqualTo("organizerFirebaseUID", myUID).get().await()

            // Filter + extract participants
            val allEvents = eventSnap.documents.mapNotNull { doc ->
                val date = doc.getTimestamp("date")?.toDate() ?: return@mapNotNull null
                // Events outside the last 90 days or still in the future are dropped before any
                // counting.
                if (date.after(java.util.Date()) || date.before(cutoff90)) return@mapNotNull null
                // An event without a participants list is skipped entirely rather than counted as
                // empty.
                val participants = doc.get("participants") as? List<*> ?: return@mapNotNull null
                SimpleEvent(participants.filterIsInstance<Map<*, *>>(), date)
            }

            // Recent events are a subset of the 90-day list, so no second query is needed.
            val recentEvents = allEvents.filter { it.date.after(cutoff30Ts) }

            // 3. Chercher un ghost
            for ((groupId, groupName, memberIds) in groups) {
                // The user is skipped, and a member is matched by either firebaseUID or contact in
                // a participant entry.
                for (memberId in memberIds) {
                    if (memberId == myUID) continue

                    // First condition: at least two yes RSVPs across the 90-day window.
                    val attendedEver = allEvents.count { event ->
                        event.participants.any {
                            (it["firebaseUID"] == memberId || it["contact"] == memberId) &&
                            it["rsvp"] == "yes"
                        }
                    }
                    if (attendedEver < 2) continue

                    // Counts recent events where the member appears with any rsvp value, including
                    // none.
                    val attendedRecent = recentEvents.count { event ->
                        event.participants.any {
                            it["firebaseUID"] == memberId || it["contact"] == memberId
                        }
                    }

                    // Counts recent events where the member said yes.
                    val absentPresent = recentEvents.count { event ->
                        event.participants.any {
                            (it["firebaseUID"] == memberId || it["contact"] == memberId) &&
                            it["rsvp"] == "yes"
                        }
                    }

                    // A member qualifies only when they appear in at least two recent events and
                    // said yes to none of them. For example, yes at two plans 60 days ago and
                    // listed without yes at two plans last week matches.
                    if (absentPresent != 0 || attendedRecent < 2) continue

                    // Ghost confirmé
                    val lastAttended = allEvents
                        .filter { event ->
                            event.participants.any {
                                (it["firebaseUID"] == memberId || it["contact"] == memberId) &&
                                it["rsvp"] == "yes"
                            }
                        }
                        .maxByOrNull { it.date }

                    // Days since the latest yes in the 90-day window, truncated like the other
                    // counts.
                    val daysSinceLast = if (lastAttended != null) {
                        ((java.util.Date().time - lastAttended.date.time) / 86400000).toInt()
                    } else 90

                    // Trouver le prénom
                    val ghostName = allEvents
                        .flatMap { it.participants }
                        .find { it["firebaseUID"] == memberId || it["contact"] == memberId }
                        ?.get("name") as? String ?: "Un ami"
                    // Only the first word of the stored name is shown; the fallback "Un ami" is
                    // used when no participant entry carries a name.
                    val prenom = ghostName.split(" ").firstOrNull() ?: ghostName

                    // The first matching member in group order, then member order, is returned.
                    // The id depends only on group and member, so the same ghost keeps the same id
                    // across runs.
                    return TGZInsight(
                        id = "ghost_${groupId}_$memberId",
                        type = "ghost",
                        messageFR = "👻 Ça fait ${daysSinceLast}j qu'on n'a pas vu $prenom à un plan de $groupName",
                        messageEN = "👻 It's been ${daysSinceLast}d since $prenom joined a $groupName plan",
                        detailFR = "Peut-être qu'un plan qui l'intéresse le/la ferait revenir ?",
                        detailEN = "Maybe a plan they'd enjoy would bring them back?",
                        actionLabelFR = "Proposer un plan", actionLabelEN = "Suggest a plan",
                        bandId = groupId,
                        metadata = mapOf(
                            "ghostName" to prenom,
                            "daysSince" to "$daysSinceLast",
                            "status" to "ghost",
                            "bandName" to groupName
                        )
                    )
                }
            }
            // Reached only when no member in any group met all three conditions.
            null
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            Log.e("TGZ", "🟥 Ghost error: ${e.message}"); null
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // ENRICHISSEMENT — Appelle /api/ai/rewind|ghost|chronicle
    // ═══════════════════════════════════════════════════════════════

    suspend fun enrichRewind(insight: TGZInsight): TGZInsight? {
        // A blank or missing bandName makes the function return null without calling the backend.
        val bandName = insight.metadata["bandName"]?.trim() ?: ""
        if (bandName.isEmpty()) return null
        // The backend receives the insight's type, its metadata as a JSON object and the French
        // message, with language fixed to "fr".
        val result = TogezerApi.post("/api/ai/rewind", org.json.JSONObject().apply {
            put("bandName", bandName)
            put("insightType", insight.type)
            put("metadata", org.json.JSONObject(insight.metadata))
            put("messageFR", insight.messageFR)
            put("lang", "fr")
        })
        // A failed call returns null. On success, each text field keeps its old value when the
        // reply lacks that key, because optString falls back to the given default.
        return result.getOrNull()?.let { json ->
            insight.copy(
                messageFR = json.optString("messageFR", insight.messageFR),
                messageEN = json.optString("messageEN", insight.messageEN),
                detailFR  = json.optString("detailFR", insight.detailFR),
                detailEN  = json.optString("detailEN", insight.detailEN)
            )
        }
    }

    suspend fun enrichChronicle(insight: TGZInsight): TGZInsight? {
        // Chat statistics are sent as zero or empty values; the title and photo count come from
        // the metadata that generateChronicle stored.
        val result = TogezerApi.post("/api/ai/chronicle", org.json.JSONObject().apply {
            put("eventTitle", insight.metadata["eventTitle"] ?: "")
            put("attendees", listOf(insight.detailFR ?: ""))
            put("photoCount", insight.metadata["photos"]?.toIntOrNull() ?: 0)
            put("chatMsgCount", 0)
            put("topChatter", "")
            put("topChatterCount", 0)
            put("lang", "fr")
        })
        return result.getOrNull()?.let { json ->
            insight.copy(
                messageFR = json.optString("narrativeFR", insight.messageFR),
                messageEN = json.optString("narrativeEN", insight.messageEN),
                shareText = json.optString("shareCaption", insight.shareText)
            )
        }
    }

    suspend fun enrichGhost(insight: TGZInsight): TGZInsight? {
        // Same blank-bandName guard as enrichRewind, checked before any network call.
        val bandName = insight.metadata["bandName"]?.trim() ?: ""
        if (bandName.isEmpty()) return null
        val result = TogezerApi.post("/api/ai/ghost", org.json.JSONObject().apply {
            put("ghostName", insight.metadata["ghostName"] ?: "")
            put("bandName", bandName)
            put("daysSince", insight.metadata["daysSince"]?.toIntOrNull() ?: 0)
            put("lastActivity", insight.metadata["lastActivity"] ?: "")
            // Missing or non-numeric metadata values fall back to 0 for daysSince and 50 for
            // participationRate.
            put("participationRate", insight.metadata["participationRate"]?.toIntOrNull() ?: 50)
            put("lang", "fr")
        })
        // Reply keys suggestion and planIdea map onto message and detail; any key that is absent
        // leaves the original text in place.
        return result.getOrNull()?.let { json ->
            insight.copy(
                messageFR = json.optString("suggestionFR", insight.messageFR),
                messageEN = json.optString("suggestionEN", insight.messageEN),
                detailFR  = json.optString("planIdeaFR", insight.detailFR),
                detailEN  = json.optString("planIdeaEN", insight.detailEN)
            )
        }
    }
}
