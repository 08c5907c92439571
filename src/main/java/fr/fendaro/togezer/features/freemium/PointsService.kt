package fr.fendaro.togezer.features.freemium

import android.util.Log
import androidx.annotation.StringRes
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Service des points gamifiants.
 *
 * [declarer] appelle l'endpoint serveur `/api/points/earn` ; le serveur décide
 * des points accordés, le client se contente d'afficher le résultat.
 */
object PointsService {

    /** Actions reconnues du serveur — l'id est envoyé tel quel dans la requête. */
    enum class Action(val id: String, @StringRes val libelle: Int) {
        EVENT_CREATE("event_create", R.string.points_action_event_create),
        TRIP_CREATE("trip_create", R.string.points_action_trip_create),
        BANDE_CREATE("bande_create", R.string.points_action_bande_create),
        COLOC_CREATE("coloc_create", R.string.points_action_coloc_create),
        CAGNOTTE_CREATE("cagnotte_create", R.string.points_action_cagnotte_create),
        PULSE_SEND("pulse_send", R.string.points_action_pulse_send),
        CDC_CREATE("cdc_create", R.string.points_action_cdc_create),
        PLACE_CREATE("place_create", R.string.points_action_place_create),
        PROFILE_COMPLETE("profile_complete", R.string.points_action_profile_complete),
    }

    /** Déclaration reçue du serveur — alimente le toast « +N pts ». */
    data class EarnResult(val points: Int, @StringRes val libelle: Int)

    /**
     * Holds the latest grant until clearToast; a new grant replaces one not yet shown.
     */
    private val _lastEarned = MutableStateFlow<EarnResult?>(null)
    val lastEarned: StateFlow<EarnResult?> = _lastEarned

    fun clearToast() {
        _lastEarned.value = null
    }

    // Portée d'application pour les gains fire-and-forget : un composable peut
    // quitter pendant l'appel réseau, le gain doit malgré tout être enregistré.
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Délais entre deux tentatives quand l'objet n'est pas encore connu du serveur.
    private val attentes = longArrayOf(2_000, 5_000, 10_000)

    /**
     * Déclare une action (fire-and-forget).
     */
    fun declarer(action: Action, objet: String? = null) {
        // Runs in the application scope, so the caller leaving does not cancel the call; the point
        // count is dropped.
        portee.launch { earn(action, objet) }
    }

    /**
     * Déclare une action et renvoie les points accordés (0 si rien / déjà / erreur).
     *
     * Le serveur répond 404 `objet_introuvable` quand l'objet n'existe pas ENCORE :
     * on retente alors après 2 s, 5 s puis 10 s.
     * Aucun réseau = la déclaration est perdue.
     */
    suspend fun earn(action: Action, objet: String? = null): Int {
        val body = JSONObject().put("action", action.id)
        if (objet != null) body.put("objectId", objet)
        // Up to attentes.size + 1 posts: the first one immediately, then one after each wait of 2
        // s, 5 s and 10 s, so at most about 17 s of waiting in total.
        for (essai in 0..attentes.size) {
            val result = TogezerApi.post("/api/points/earn", body)
            val reponse = result.getOrElse { e ->
                val http = (e as? ApiException)?.code
                // Only a 404 whose message carries "objet_introuvable" is retried, and never after
                // the last wait; any other error, or no network, ends the call with 0.
                if (http == 404 && e.message?.contains("objet_introuvable") == true &&
                    essai < attentes.size
                ) {
                    delay(attentes[essai])
                } else {
                    Log.w("PointsService", "earn ${action.id} : HTTP ${http ?: "reseau"} ${e.message}")
                    return 0
                }
                // After the wait, the same body goes out again on the next pass of the loop.
                continue
            } ?: continue
            val points = reponse.optInt("points", 0)
            // Only a positive grant feeds the toast; 0 leaves the previous value untouched.
            if (points > 0) {
                _lastEarned.value = EarnResult(points, action.libelle)
                Log.d("PointsService", "\uD83D\uDCCA +$points ${action.id}")
            } else {
                // "raison" wins when present; otherwise "deja" true gives "deja", else an empty
                // reason.
                val raison = reponse.optString("raison", if (reponse.optBoolean("deja")) "deja" else "")
                Log.d("PointsService", "earn ${action.id} : 0 pt ($raison)")
            }
            return points
        }
        // Reached when every pass got a null result.
        return 0
    }
}
