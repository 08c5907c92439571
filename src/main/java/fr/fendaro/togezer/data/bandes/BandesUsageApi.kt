package fr.fendaro.togezer.data.bandes

import android.util.Log

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.tasks.await

import org.json.JSONArray
import org.json.JSONObject

/**
 * User-side calls for group links. Creating, previewing and joining a link go
 * through the TogeZer API on {@code /api/bandes} / {@code /api/bandes/lien};
 * only the band's active link is read from Firestore.
 *
 * ### Errors
 *
 * {@link TogezerApi} throws {@link ApiException}, whose {@code message} is the
 * server's body (`{"raison":"bandePleine"}`, or plain text). {@code rejoindre}
 * reads that body here but knows nothing about the product: it brings back the
 * {@code raison} and nothing else.
 */
object BandesUsageApi {

    private const val TAG = "Bandes031"

    // Defaults for a new link: 50 uses, 30 days, no approval.
    const val PLAFOND_DEFAUT = 50
    const val PLAFOND_MAX = 500
    const val JOURS_DEFAUT = 30
    const val JOURS_MAX = 180

    /** What `POST /bandes/{id}/lien` brings back, plus the derived {@code placesRestantes}. */
    data class LienCree(
        val code: String,
        /** Shareable URL; built locally from the code when the server sends none. */
        val url: String,
        val plafond: Int,
        val entrees: Int,
        /** {@code null} when the server gives no expiry. */
        val expireLe: Long?,
        val validationRequise: Boolean,
        /** Older link revoked at the same time, if any. */
        val ancienRevoque: String?,
    ) {
        /**
         * Derived on each read from plafond and entrees, so it follows any copy with new values.
         */
        val placesRestantes: Int get() = LienBande.placesRestantes(plafond, entrees)
    }

    /** What `GET /bandes/lien/{code}` brings back. An UNKNOWN code is a state, not an error. */
    data class InfoLien(
        val etat: EtatLienBande,
        val bandeId: String,
        val nom: String,
        val emoji: String?,
        val membres: Int,
        val invitePar: String?,
        val validationRequise: Boolean,
        val placesRestantes: Int,
    )

    /**
     * Result of the join ATTEMPT.
     *
     * [bandeId] is read from the server's response; it is {@code null} when the
     * call did not succeed.
     */
    data class Rejointe(
        val issue: IssueRejoindreBande,
        val bandeId: String?,
    )

    data class Demande(
        val uid: String,
        val nom: String,
    )

    /**
     * Creates or rotates the band's LINK. A previous link revoked by this call
     * is returned in [LienCree.ancienRevoque].
     *
     * [plafond] and [joursValidite] are clamped to 1..[PLAFOND_MAX] and 1..[JOURS_MAX].
     */
    suspend fun creerLien(
        bandeId: String,
        plafond: Int = PLAFOND_DEFAUT,
        joursValidite: Int = JOURS_DEFAUT,
        validationRequise: Boolean = false,
    ): Result<LienCree> {
        /**
         * Values are clamped before sending: 0 days becomes 1 and 1000 uses becomes 500.
         */
        val body = JSONObject()
            .put("plafond", plafond.coerceIn(1, PLAFOND_MAX))
            .put("joursValidite", joursValidite.coerceIn(1, JOURS_MAX))
            .put("validationRequise", validationRequise)
        return TogezerApi.post("/api/bandes/$bandeId/lien", body)
            .map { json ->
                val code = json.optString("code")
                LienCree(
                    code = code,
                    url = json.chaine("url") ?: LienBande.lien(code),
                    plafond = json.optInt("plafond", plafond),
                    entrees = json.optInt("entrees", 0),
                    expireLe = json.optLong("expireLe", 0L).takeIf { it > 0L },
                    validationRequise = json.optBoolean("validationRequise", validationRequise),
                    ancienRevoque = json.chaine("ancienRevoque"),
                )
            }
            .onFailure { e -> Log.e(TAG, "🟥 creation du lien de ${bandeId.take(8)} : ${e.message}") }
    }

    /**
     * Which link is the band's CURRENTLY living one, read from the band document.
     * `null` = no living link, or the read failed.
     */
    suspend fun lienActifDe(bandeId: String): String? =
        try {
            FirebaseFirestore.getInstance()
                .collection("groups").document(bandeId)
                .get().await()
                .getString("lienActif")
                ?.takeIf { it.isNotBlank() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "🟥 lecture du lien actif de ${bandeId.take(8)} : ${e.message}")
            null
        }

    /** Revokes the band's link. */
    suspend fun revoquerLien(bandeId: String): Result<Unit> =
        TogezerApi.post("/api/bandes/$bandeId/lien/revoquer")
            .map {}
            .onFailure { e -> Log.e(TAG, "🟥 revocation du lien de ${bandeId.take(8)} : ${e.message}") }

    /**
     * BEFORE commit: the time to know what one is about to join.
     * Gives the band's name, its size, the member who invited and the approval
     * rule — and tells whether the link is alive.
     */
    suspend fun infoLien(code: String): Result<InfoLien> {
        // The second argument is false here, unlike the other calls, which leave it at its
        // default.
        val resultat = TogezerApi.get("/api/bandes/lien/$code", false)
        val echec = resultat.exceptionOrNull()
        // Only a 404 is turned into a success; every other HTTP error or network failure still
        // comes back as a failure from the result below.
        if (echec is ApiException && echec.code == 404) {
            // Unknown link: reported as a state, not as a failure.
            Log.d(TAG, "🟦 lien $code inconnu (404)")
            // The INCONNU result carries empty and zero fields, so callers must check etat before
            // using bandeId or placesRestantes.
            return Result.success(
                InfoLien(
                    etat = EtatLienBande.INCONNU,
                    bandeId = "", nom = "", emoji = null, membres = 0,
                    invitePar = null, validationRequise = false, placesRestantes = 0,
                )
            )
        }
        return resultat
            .map { json ->
                val bande = json.optJSONObject("bande") ?: JSONObject()
                InfoLien(
                    etat = EtatLienBande.depuis(
                        vivant = json.optBoolean("vivant", false),
                        raison = json.chaine("raison"),
                    ),
                    bandeId = bande.chaine("id").orEmpty(),
                    nom = bande.chaine("nom").orEmpty(),
                    emoji = bande.chaine("emoji"),
                    membres = bande.optInt("membres", 0),
                    invitePar = json.chaine("invitePar"),
                    validationRequise = json.optBoolean("validationRequise", false),
                    placesRestantes = json.optInt("placesRestantes", 0),
                )
            }
            .onFailure { e -> Log.e(TAG, "🟥 lecture du lien $code : ${e.message}") }
    }

    /**
     * Joins a link.
     *
     * A refusal is not an exception: the outcome comes back as an
     * [IssueRejoindreBande], decided from the HTTP code, the `statut` of a
     * success and the `raison` of a refusal, with a null [Rejointe.bandeId].
     */
    suspend fun rejoindre(code: String): Rejointe {
        val r = TogezerApi.post("/api/bandes/lien/$code/rejoindre")
        val reussite = r.getOrNull()

        // -1 when the failure did not come from the server (no HTTP code).
        // On refusal the reason is in the body carried by the ApiException.
        val httpCode = when {
            reussite != null -> 200
            // The HTTP code is read from the ApiException, so a server refusal keeps its status
            // while a network failure falls through to -1.
            r.exceptionOrNull() is ApiException -> (r.exceptionOrNull() as ApiException).code
            else -> IssueRejoindreBande.CODE_RESEAU
        }
        // The body is parsed as JSON only if it is JSON; a plain-text body makes runCatching
        // return null, and the reason is then left out rather than failing the join.
        val raison = (r.exceptionOrNull() as? ApiException)?.message
            ?.let { runCatching { JSONObject(it).chaine("raison") }.getOrNull() }

        val issue = IssueRejoindreBande.decider(
            code = httpCode,
            statut = reussite?.chaine("statut"),
            raison = raison,
        )

        // A failure with no HTTP code is logged as a network error; every answer from the server,
        // refusal included, is only logged at debug level.
        if (httpCode == IssueRejoindreBande.CODE_RESEAU) {
            Log.e(TAG, "🟫 rejoindre $code : reseau — ${r.exceptionOrNull()?.message}")
        } else {
            Log.d(TAG, "🟦 rejoindre $code HTTP $httpCode → $issue")
        }
        // ECHEC is the outcome the decision could not map, so it is logged again with the raw
        // message to keep the unexpected body visible.
        if (issue == IssueRejoindreBande.ECHEC) {
            Log.e(TAG, "🟥 rejoindre $code HTTP $httpCode inattendu : ${r.exceptionOrNull()?.message}")
        }

        // bandeId is taken only from a successful response, so any refusal or network failure
        // gives a null band even when the outcome is known.
        return Rejointe(issue = issue, bandeId = reussite?.chaine("bandeId"))
    }

    // -----------------------------------------------------------------------
    // Approval queue
    // -----------------------------------------------------------------------

    /**
     * Pending requests for [bandeId]. A failure (e.g. a 403 for a non-member)
     * comes back as the `ApiException` in the result.
     */
    suspend fun demandes(bandeId: String): Result<List<Demande>> =
        TogezerApi.get("/api/bandes/$bandeId/demandes")
            .map { json ->
                json.optJSONArray("demandes").objets()
                    .mapNotNull { d ->
                        // A request without a uid cannot be decided on: it is dropped.
                        val uid = d.chaine("uid") ?: return@mapNotNull null
                        // Without a name, the first six characters of the uid stand in, e.g.
                        // "a1b2c3d4" gives "a1b2c3".
                        Demande(uid = uid, nom = d.chaine("nom") ?: uid.take(6))
                    }
            }
            .onFailure { e -> Log.e(TAG, "🟥 demandes de ${bandeId.take(8)} : ${e.message}") }

    /** Accepts or refuses ONE request. */
    suspend fun trancher(bandeId: String, uid: String, accepter: Boolean): Result<Unit> =
        TogezerApi.post(
            "/api/bandes/$bandeId/demandes/$uid",
            JSONObject().put("accepter", accepter),
        )
            .map {}
            .onFailure { e ->
                Log.e(TAG, "🟥 arbitrage ${uid.take(8)} sur ${bandeId.take(8)} : ${e.message}")
            }

    /** Tranche une demande : [action] vaut "accepter" ou "refuser" ; lève l'erreur en cas d'échec. */
    suspend fun traiterDemande(bandeId: String, uid: String, action: String) {
        trancher(bandeId, uid, action == "accepter").getOrThrow()
    }

    // -----------------------------------------------------------------------
    // Band proposals
    // -----------------------------------------------------------------------

    /**
     * The proposals awaiting an answer. Entries that [PropositionBande.depuis]
     * cannot read are dropped; on failure the failure is brought back.
     */
    suspend fun propositions(): Result<List<PropositionBande>> =
        TogezerApi.get("/api/bandes/propositions")
            .map { json ->
                json.optJSONArray("propositions").objets()
                    .mapNotNull(PropositionBande::depuis)
            }
            .onFailure { e -> Log.e(TAG, "🟥 propositions : ${e.message}") }

    /** Refuses a proposal. */
    suspend fun refuserProposition(cle: String): Result<Unit> =
        TogezerApi.post("/api/bandes/propositions/$cle/refuser")
            .map {}
            .onFailure { e -> Log.e(TAG, "🟥 refus de la proposition $cle : ${e.message}") }

    /**
     * Accepts a proposal as a new band, with the proposal's participants.
     *
     * Brings back the new band's id, empty if the server sends none.
     */
    suspend fun accepterProposition(
        proposition: PropositionBande,
        nom: String,
        emoji: String?,
    ): Result<String> {
        val body = JSONObject()
            .put("nom", nom)
            .put("participantUIDs", JSONArray(proposition.participantUIDs))
        // The emoji is only sent when it has visible text; null or blank leaves the field out.
        if (!emoji.isNullOrBlank()) body.put("emoji", emoji)
        // The event id is sent only when the proposal carries one.
        proposition.evenementId?.let { body.put("evenementId", it) }
        return TogezerApi.post("/api/bandes/propositions/${proposition.cle}/accepter", body)
            .map { it.chaine("bandeId").orEmpty() }
            .onFailure { e -> Log.e(TAG, "🟥 acceptation de ${proposition.cle} : ${e.message}") }
    }

    // -----------------------------------------------------------------------

    private fun JSONObject.chaine(cle: String): String? =
        if (!has(cle) || isNull(cle)) null else optString(cle).takeIf { it.isNotBlank() }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped, so one bad
     * entry never drops the whole list.
     */
    private fun JSONArray?.objets(): List<JSONObject> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { optJSONObject(it) }
    }
}
