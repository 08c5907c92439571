/*
 * Runs the backend steps of the surprise flow. It generates a surprise from the organiser's
 * constraints and records the launch, looks up member names, then announces the surprise to the
 * band's group chat and to each member privately. launchSurpriseMode re-keys the constraint maps
 * from member to display name before calling generateSurprise, and it records the launch only once
 * a surprise has come back. Failed Appwrite writes are only logged, so they never stop the flow.
 */
package fr.fendaro.togezer.features.surprise

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.features.social.BandeChoisie
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/** Un membre de la bande choisie, tel que `users/{uid}` le nomme. */
data class MembreSurprise(val uid: String, val nom: String)

/**
 * Génère la surprise ([generateSurprise], backend) à partir des contraintes saisies, puis consigne
 * le mode lancé dans la collection [collectionId] de la base Appwrite. Rend la surprise générée,
 * ou null si la génération a échoué.
 */
internal suspend fun launchSurpriseMode(
    endpoint: String, project: String, databaseId: String, collectionId: String,
    useRealData: Boolean, bandId: String?, audience: String, constraints: Map<String, Any>,
    autoSend: Boolean, organizerNames: List<String>,
): JSONObject? {
    /**
     * A constraint entry that is missing or is not a map reads as an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    fun carte(cle: String) = (constraints[cle] as? Map<String, String>).orEmpty()
    val prenoms = carte("fake_people")
    // Le prénom saisi pour un membre le nomme ; sinon son nom dans la bande.
    val noms = prenoms.keys.associateWith { m -> prenoms[m]?.takeIf { it.isNotBlank() } ?: m }
    /**
     * Re-keys a member-to-value map by display name, and a member absent from fake_people keeps
     * its own key. For example, with fake_people {m1: "", m2: "Max"}, the names are m1 and Max,
     * and {m2: "x"} becomes {Max: "x"}.
     */
    fun parNom(c: Map<String, String>) = c.entries.associate { (m, v) -> (noms[m] ?: m) to v }
    /**
     * Set by the onSurprise callback, and stays null if generateSurprise never delivers a
     * surprise.
     */
    var surprise: JSONObject? = null
    generateSurprise(
        memberNames = noms.values.toList(), bandId = bandId, phase = "constraints",
        likes = parNom(carte("fake_restaurants")), dislikes = parNom(carte("fake_activities")), budgets = emptyMap(),
        location = "", date = constraints["step"] as? String ?: "", surpriseType = audience,
        heroName = organizerNames.firstOrNull() ?: "la bande",
        onPhase = {}, onSurprise = { surprise = it },
    )
    /**
     * With no surprise, nothing is recorded in Appwrite and the caller gets null.
     */
    val resultat = surprise ?: return null
    /**
     * Only the surprise's title is stored with the launch settings. A failed write is logged, and
     * the surprise is still returned.
     */
    AppwriteDatabases(endpoint, project, databaseId).createDocument(collectionId, JSONObject()
        .put("bandId", bandId ?: "").put("audience", audience).put("useRealData", useRealData).put("autoSend", autoSend)
        .put("organizerNames", JSONArray(organizerNames)).put("title", resultat.optString("title")))
        .onFailure { Log.e("Surprise", "mode non consigné : ${it.message}") }
    return resultat
}

/** Les comptes `users/{uid}` des [ids] ; null si la lecture échoue. */
internal suspend fun fetchUsersByIds(ids: List<String>): List<MembreSurprise>? = try {
    val db = FirebaseFirestore.getInstance()
    // Documents are read one after another, and ids with no document are dropped, so the list can
    // be shorter than ids. The name is a non-blank firstName, else displayName, else an empty
    // string.
    ids.map { db.collection("users").document(it).get().await() }.filter { it.exists() }.map { d ->
        MembreSurprise(d.id, d.getString("firstName")?.takeIf { it.isNotBlank() } ?: d.getString("displayName") ?: "")
    }
} catch (e: CancellationException) {
    // Cancellation is passed on rather than turned into a null result.
    throw e
} catch (e: Exception) {
    // Any other error gives null, never a partial list, even when some reads had already
    // succeeded.
    Log.e("Surprise", "membres illisibles : ${e.message}")
    null
}

/**
 * Crée la surprise pour la bande ([createSurprise], qui prévient ses membres) et poste son accroche
 * dans le tchat de groupe de la bande, sur le serveur Appwrite [endpoint] / [project].
 */
internal suspend fun sendSurpriseGroupChat(
    endpoint: String, project: String, databases: AppwriteDatabases, bandId: String?,
    surprise: JSONObject, step: String, context: Context,
) {
    // Without a band, no surprise is created and no message is posted.
    val bande = bandId ?: return
    createSurprise(surprise, BandeChoisie(bande, "", "", emptyList()), false, step, 0, "reveal", context, {}, {}, {})
    // A new client is built on the given endpoint and project but reuses the database id from
    // databases. A blank teaser is replaced by the default line.
    AppwriteDatabases(endpoint, project, databases.databaseId).createDocument("group_messages", JSONObject()
        .put("bandId", bande).put("type", "surprise").put("step", step)
        .put("text", "🎭 " + surprise.optString("teaser").ifBlank { "Une surprise se prépare…" }))
        .onFailure { Log.e("Surprise", "tchat de groupe : ${it.message}") }
}

/** Un message privé à chaque membre : une surprise l'attend (sans en dire le titre). */
internal suspend fun sendSurpriseDMs(databases: AppwriteDatabases, surprise: JSONObject, step: String, members: List<MembreSurprise>?) {
    // A null list sends nothing. Members are messaged in order, and a failed write is only logged,
    // so the remaining messages still go out. A blank name becomes Hey, and a missing emoji key
    // gives 🎁.
    members.orEmpty().forEach { m ->
        databases.createDocument("direct_messages", JSONObject()
            .put("to", m.uid).put("type", "surprise").put("step", step)
            .put("text", "🎭 ${m.nom.ifBlank { "Hey" }}, une surprise t'attend… " + surprise.optString("emoji", "🎁")))
            .onFailure { Log.e("Surprise", "message à ${m.uid} : ${it.message}") }
    }
}
