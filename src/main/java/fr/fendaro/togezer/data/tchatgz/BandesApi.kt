package fr.fendaro.togezer.data.tchatgz

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.bandes.DissolutionBande
import fr.fendaro.togezer.data.bandes.Reponse071
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Client des actions sur les bandes.
 *
 * Il regroupe les appels au serveur.
 */
object BandesApi {

    private const val TAG = "Bandes027"

    /**
     * Désactive une bande.
     */
    suspend fun desactiver(bandeId: String): Result<Unit> {
        // The response body is dropped, so only success or failure reaches the caller. A failure
        // is logged and still returned, never thrown.
        val resultat = TogezerApi.post("/api/bandes/$bandeId/desactiver").map { }
        resultat.exceptionOrNull()?.let { erreur ->
            Log.e(TAG, "🟥 desactivation : ${erreur.message}")
        }
        return resultat
    }

    /**
     * Réactive une bande.
     */
    suspend fun reactiver(bandeId: String): Result<Unit> {
        val resultat = TogezerApi.post("/api/bandes/$bandeId/reactiver").map { }
        resultat.exceptionOrNull()?.let { erreur ->
            Log.e(TAG, "🟥 reactivation : ${erreur.message}")
        }
        return resultat
    }

    /**
     * Quitte une bande.
     *
     * L'issue du départ est lue dans la réponse du serveur.
     */
    suspend fun quitter(bandeId: String): Result<IssueDepart> {
        // Parsing runs only on success. A failure keeps the original exception.
        val resultat =
            TogezerApi.post("/api/bandes/$bandeId/quitter").map { IssueDepart.depuis(it) }
        resultat.exceptionOrNull()?.let { erreur ->
            Log.e(TAG, "🟥 depart de ${bandeId.take(8)} : ${erreur.message}")
        }
        return resultat
    }

    /**
     * Dissout une bande pour tout le monde - POST.
     */
    suspend fun dissoudre(bandeId: String): Reponse071 =
        appelBande("dissoudre", bandeId) { TogezerApi.post("/api/bandes/$bandeId/dissoudre") }

    /** Reprend l'usage d'une bande dissoute. */
    suspend fun reprendre(bandeId: String): Reponse071 =
        appelBande("reprendre", bandeId) { TogezerApi.post("/api/bandes/$bandeId/reprendre") }

    /** Annule une dissolution. */
    suspend fun annulerDissolution(bandeId: String): Reponse071 =
        appelBande("annuler", bandeId) {
            TogezerApi.post("/api/bandes/$bandeId/dissolution/annuler")
        }

    /**
     * Envoie un corps `{"mode":"garder"|"effacer"}` selon [effacer].
     */
    suspend fun maCopie(bandeId: String, effacer: Boolean): Reponse071 =
        appelBande("ma-copie", bandeId) {
            // With effacer = true the body is {"mode":"effacer"}, otherwise {"mode":"garder"}.
            val corps = JSONObject().put("mode", if (effacer) "effacer" else "garder")
            TogezerApi.post("/api/bandes/$bandeId/ma-copie", corps)
        }

    /**
     * Enveloppe commune des quatre appels. Une [ApiException] n'est pas
     * relancée : son code et sa raison sont renvoyés dans la réponse. Un succès
     * est journalisé en debug, un échec en erreur.
     */
    private suspend fun appelBande(
        geste: String,
        bandeId: String,
        appel: suspend () -> Result<JSONObject>
    ): Reponse071 {
        val reussite = appel()
        val corps = reussite.getOrNull()
        // Only an ApiException carries an HTTP code and a body; any other failure falls through to
        // code -1 with no reason.
        val propre = reussite.exceptionOrNull() as? ApiException
        val reponse = when {
            // A successful body is always reported as code 200, whatever status the server
            // actually sent. A blank "statut" becomes null and a missing "retires" becomes 0.
            corps != null -> Reponse071(
                code = 200,
                statut = corps.optString("statut").ifBlank { null },
                retires = corps.optInt("retires", 0)
            )
            // The reason is read from the error body, so a server refusal keeps its own code, for
            // example 409 with its reason.
            propre != null -> Reponse071(
                code = propre.code,
                raison = DissolutionBande.raisonDuCorps(propre.corps)
            )
            else -> Reponse071(code = DissolutionBande.CODE_RESEAU)
        }
        if (reponse.ok) {
            // Only the first 8 characters of the id go to the log, here and in the other messages.
            Log.d(
                TAG,
                "🟦 $geste ${bandeId.take(8)} HTTP ${reponse.code} ${reponse.statut.orEmpty()}"
            )
        } else {
            // The server reason is preferred. Without one, the exception message is logged, or
            // nothing if that is null.
            Log.e(
                TAG,
                "🟥 $geste ${bandeId.take(8)} HTTP ${reponse.code} " +
                    (reponse.raison ?: reussite.exceptionOrNull()?.message.orEmpty())
            )
        }
        return reponse
    }

    /**
     * Lit l'état de la bande dans Firestore.
     *
     * `null` quand le document n'existe pas ou que la lecture échoue.
     */
    suspend fun etat(bandeId: String): EtatBande? {
        return try {
            val document = FirebaseFirestore.getInstance()
                .collection("groups")
                .document(bandeId)
                .get()
                .await()
            // A missing document and a failed read both give null, so the caller cannot tell them
            // apart.
            if (document.exists()) {
                EtatBande.depuis(document.id, document.data)
            } else {
                null
            }
        } catch (e: CancellationException) {
            // Une annulation coopérative doit remonter.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "🟥 lecture de la bande ${bandeId.take(8)} : ${e.message}")
            null
        }
    }
}
