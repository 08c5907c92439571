package fr.fendaro.togezer.features.extra

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import kotlinx.coroutines.tasks.await

/** Le bilan annuel d'une bande que BandWrappedScreen déroule, diapositive par diapositive. */
data class BandWrappedStats(
    val year: Int,
    val totalEvents: Int,
    val totalPhotos: Int,
    val totalMessages: Int,
    val topPlace: String,
    val topOrganizer: String,
    val longestStreak: Int,
)

/**
 * Le bilan de [annee] pour la bande [bandId] : ses plans non annulés de l'année (events.bandeID),
 * leurs photos, les messages de son Tchat GZ, le lieu et l'organisateur les plus fréquents, et la
 * plus longue suite de semaines consécutives avec un plan.
 */
suspend fun chargerBandWrapped(bandId: String, annee: Int = Calendar.getInstance().get(Calendar.YEAR)): BandWrappedStats {
    val db = FirebaseFirestore.getInstance()
    fun deLAnnee(ts: Timestamp?) = ts != null && Calendar.getInstance().apply { time = ts.toDate() }.get(Calendar.YEAR) == annee
    val plans = db.collection("events").whereEqualTo("bandeID", bandId).get().await().documents
        .filter { it.getBoolean("isCancelled") != true && deLAnnee(it.getTimestamp("date")) }
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    val messages = db.collection("tchatgzMessages").whereEqualTo("contextKey", "band:$bandId")
        .whereArrayContains("audienceUIDs", uid).get().await().documents
        .count { deLAnnee(it.getTimestamp("sentAt")) }
    fun plusFrequent(champ: String) = plans.mapNotNull { it.getString(champ)?.takeIf(String::isNotBlank) }
        .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: "—"
    // Semaines comptées du lundi : le 1er janvier 1970 est un jeudi.
    val semaines = plans.mapNotNull { it.getTimestamp("date")?.toDate()?.time }
        .map { Math.floorDiv(Math.floorDiv(it, 86_400_000L) + 3, 7L) }.distinct().sorted()
    var suite = 0
    var plusLongue = 0
    semaines.forEachIndexed { i, s ->
        suite = if (i > 0 && s == semaines[i - 1] + 1) suite + 1 else 1
        plusLongue = maxOf(plusLongue, suite)
    }
    return BandWrappedStats(
        year = annee,
        totalEvents = plans.size,
        totalPhotos = plans.sumOf { (it.get("photoURLs") as? List<*>)?.size ?: 0 },
        totalMessages = messages,
        topPlace = plusFrequent("placeName"),
        topOrganizer = plusFrequent("organizerName"),
        longestStreak = plusLongue,
    )
}
