/*
 * Reads group conversations straight from a Firestore collection and sends every change to the
 * server through TogezerApi.post. depuis turns a stored document map into a ConversationGroupe,
 * which lire and miennes use. The reads return null or an empty list on error, while the writes
 * return a Result and log any failure. The reads rethrow cancellation so that coroutine
 * cancellation still propagates instead of being swallowed as an ordinary error.
 */
package fr.fendaro.togezer.data.tchatgz

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.api.TogezerApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Les conversations en groupe. L'écriture passe par le serveur ;
 * la lecture se fait directement dans Firestore.
 */
object ConversationsApi {

    private const val TAG = "Conversations027"
    const val COLLECTION = "tchatgzGroupes"
    /**
     * A getter, so FirebaseFirestore.getInstance() runs on every access instead of being kept in a
     * field.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * A null map, as for a document that does not exist, gives null. List entries that are not
     * strings are silently dropped, so ["a", 3] becomes ["a"].
     */
    private fun depuis(id: String, d: Map<String, Any?>?): ConversationGroupe? {
        d ?: return null
        @Suppress("UNCHECKED_CAST")
        val participants = (d["participantUIDs"] as? List<*>)
            .orEmpty().filterIsInstance<String>()
        @Suppress("UNCHECKED_CAST")
        val gestionnaires = (d["gestionnaireUIDs"] as? List<*>)
            .orEmpty().filterIsInstance<String>()
        return ConversationGroupe(
            id = id,
            nom = (d["nom"] as? String)?.takeIf { it.isNotBlank() },
            participantUIDs = participants,
            gestionnaireUIDs = gestionnaires,
            createdByUID = d["createdByUID"] as? String,
            bandeId = d["bandeId"] as? String,
            dissoute = d["dissouteLe"] != null
        )
    }

    suspend fun lire(id: String): ConversationGroupe? {
        return try {
            // A missing document yields null data, so both "not found" and a failed read end as
            // null for the caller.
            val s = db.collection(COLLECTION).document(id).get().await()
            depuis(s.id, s.data)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.e(TAG, "🟥 lecture de ${id.take(8)} : ${e.message}")
            null
        }
    }

    /** Mes conversations de groupe : celles dont je suis participant. */
    suspend fun miennes(uid: String): List<ConversationGroupe> {
        return try {
            val snap = db.collection(COLLECTION)
                .whereArrayContains("participantUIDs", uid)
                .get().await()
            // The query filters only by membership, so dissolved groups are removed here on the
            // client.
            snap.documents.mapNotNull { depuis(it.id, it.data) }
                .filter { !it.dissoute }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.e(TAG, "🟥 lecture des conversations : ${e.message}")
            emptyList()
        }
    }

    suspend fun creer(participantUIDs: List<String>, nom: String? = null):
        Result<ConversationGroupe> {
        val body = JSONObject().put("participantUIDs", JSONArray(participantUIDs))
        if (!nom.isNullOrBlank()) body.put("nom", nom)
        // createdByUID and bandeId are not taken from the response and stay null. A missing id
        // comes back as an empty string, not null.
        return TogezerApi.post("/api/conversations", body).map { r ->
            ConversationGroupe(
                id = r.optString("id"),
                nom = r.optString("nom").let { if (it.isBlank() || it == "null") null else it },
                participantUIDs = chaines(r.optJSONArray("participantUIDs")),
                gestionnaireUIDs = chaines(r.optJSONArray("gestionnaireUIDs")),
                createdByUID = null,
                bandeId = null
            )
        }.onFailure { Log.e(TAG, "🟥 creation : ${it.message}") }
    }

    suspend fun inviter(id: String, uid: String, avecHistorique: Boolean): Result<Int> {
        val body = JSONObject().put("uid", uid).put("historique", avecHistorique)
        return TogezerApi.post("/api/conversations/$id/membres", body)
            .map { it.optInt("messagesOuverts", 0) }
            .onFailure { Log.e(TAG, "🟥 invitation : ${it.message}") }
    }

    suspend fun gestionnaire(id: String, uid: String, ajouter: Boolean): Result<Unit> {
        val body = JSONObject().put("uid", uid).put("ajouter", ajouter)
        return TogezerApi.post("/api/conversations/$id/gestionnaires", body)
            .map { Unit }
            .onFailure { Log.e(TAG, "🟥 gestionnaire : ${it.message}") }
    }

    suspend fun nommer(id: String, nom: String): Result<String> {
        val body = JSONObject().put("nom", nom)
        return TogezerApi.post("/api/conversations/$id/nom", body)
            .map { it.optString("bandeId", id) }
            .onFailure { Log.e(TAG, "🟥 promotion : ${it.message}") }
    }

    suspend fun dissoudre(id: String): Result<Unit> {
        return TogezerApi.post("/api/conversations/$id/dissoudre")
            .map { Unit }
            .onFailure { Log.e(TAG, "🟥 dissolution : ${it.message}") }
    }

    suspend fun maCopie(
        id: String,
        sort: SortDeMaCopie,
        messageIds: List<String> = emptyList()
    ): Result<Int> {
        val body = JSONObject().put("mode", sort.valeurServeur)
        // messageIds is sent only in CHOIX mode. In every other mode the list passed in is
        // ignored.
        if (sort == SortDeMaCopie.CHOIX) body.put("messageIds", JSONArray(messageIds))
        return TogezerApi.post("/api/conversations/$id/ma-copie", body)
            .map { it.optInt("retires", 0) }
            .onFailure { Log.e(TAG, "🟥 ma-copie : ${it.message}") }
    }

    /**
     * Keeps only non-blank entries, in order. For example, ["a", "", "b"] gives [a, b], and a null
     * array gives an empty list.
     */
    private fun chaines(array: JSONArray?): List<String> {
        array ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            array.optString(i).takeIf { it.isNotBlank() }
        }
    }
}
