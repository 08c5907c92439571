package fr.fendaro.togezer.data.events

import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import fr.fendaro.togezer.data.user.NomAffiche

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONObject

/**
 * Identité de l'organisateur connecté et lecture/écriture des participants d'un événement.
 */
internal object OrganisateurSession {

    /** L'organisateur : son uid et son nom affiché. */
    data class Organisateur(val uid: String, val nom: String)

    /**
     * `null` sans session. Si le nom ne peut être lu dans Firestore (erreur ou
     * délai de 5 s dépassé), on se rabat sur le nom d'affichage du compte.
     */
    suspend fun lire(): Organisateur? {
        val user = FirebaseAuth.getInstance().currentUser ?: return null

        val nom = try {
            withTimeout(5_000) {
                NomAffiche.depuis(FirebaseFirestore.getInstance().collection("users").document(user.uid).get().await())
            }
        } catch (e: TimeoutCancellationException) {
            Log.w("OrganisateurSession", "🟨 nom de users/${user.uid.take(6)} illisible : ${e.message}")
            ""
        } catch (annulation: CancellationException) {
            // Cancellation is rethrown before the generic catch so the coroutine still stops.
            // Otherwise it would be swallowed and treated as an unreadable name.
            throw annulation
        } catch (e: Exception) {
            Log.w("OrganisateurSession", "🟨 nom de users/${user.uid.take(6)} illisible : ${e.message}")
            ""
        }

        /**
         * A blank Firestore name, whether read or from the fallback, falls back to the account
         * display name. If both are missing, the name is an empty string, but the organiser is
         * still returned.
         */
        return Organisateur(uid = user.uid, nom = nom.ifBlank { user.displayName?.trim().orEmpty() })
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Les participants d'un événement
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Sérialise les participants en tableau JSON, en ne gardant que les valeurs
     * de type chaîne, booléen ou nombre.
     */
    fun participantsJSON(liste: List<Map<String, Any?>>): String {
        // Other value types, such as nested maps, lists or null, are dropped rather than
        // serialised.
        val tours = liste.map { participant ->
            JSONObject(participant.filterValues { it is String || it is Boolean || it is Number })
        }
        return JSONArray(tours).toString()
    }

    /**
     * Le chemin NATIF d'abord ; si la liste native est vide, on lit le JSON
     * (liste vide s'il est absent ou illisible).
     */
    fun lireParticipants(participants: Any?, participantsJSON: String?): List<Map<String, Any?>> {
        val natif = ParticipantsEvenement.lireNatif(participants)
        // A non-empty native list always wins, and the JSON is ignored even if it holds more
        // entries.
        if (natif.isNotEmpty()) return natif
        return runCatching {
            // Null JSON is read as an empty array. Malformed JSON gives an empty list through
            // getOrDefault, and non-object entries are skipped.
            val tours = JSONArray(participantsJSON ?: "[]")
            (0 until tours.length()).mapNotNull { i ->
                val objet = tours.optJSONObject(i) ?: return@mapNotNull null
                objet.keys().asSequence().associateWith { cle ->
                    val valeur = objet.opt(cle)
                    // JSONObject.NULL is turned back into a Kotlin null, so the maps match what
                    // the native path yields.
                    if (valeur == JSONObject.NULL) null else valeur
                }
            }
        }.getOrDefault(emptyList())
    }
}
