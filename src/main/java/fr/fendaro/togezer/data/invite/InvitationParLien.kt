package fr.fendaro.togezer.data.invite

import android.content.Context
import android.util.Log
import fr.fendaro.togezer.R
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.potes.InvitationsRecues
import fr.fendaro.togezer.data.potes.IssueInvitation
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Invitation reçue par un **lien** ou un **jeton collé** à la main.
 *
 * Le jeton est mémorisé en préférences jusqu'à ce qu'un utilisateur **connecté pour de vrai**
 * (pas en invité) puisse l'accepter par `POST /api/invite/accept` ([traiterSiPossible]).
 *
 * Avant d'accepter, on charge le **contexte** ([Etat.Contexte]) : l'invitant, ce qu'il invite, le
 * type, et si l'invitation a été annulée.
 *
 * L'issue reprend le **code HTTP**, décidé par [IssueInvitation.decider].
 *
 * Un code de **parrainage** en attente suit le même chemin.
 */
object InvitationParLien {

    private const val PREFS = "togezer.invitation"
    private const val CLE_JETON = "jetonEnAttente"   // jeton reçu mais pas encore accepté
    private const val CLE_PARRAINAGE = "codeParrainageEnAttente"   // code de parrainage pas encore crédité

    /** Portée propre à l'objet, indépendante des écrans. */
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Ce qu'on en a fait.
     *
     *  - [Contexte] : on connaît le jeton et ce qu'il donne, l'acceptation n'a pas encore abouti.
     *  - [Resultat] : tout est fini, on n'affiche qu'une issue et un texte.
     */
    sealed class Etat {
        data object Aucune : Etat()
        /** Chargement ou acceptation en cours. */
        data object EnCours : Etat()
        data class Contexte(
            val invitant: String?,
            val nom: String?,
            val type: String?,
            val annulee: Boolean,
        ) : Etat()
        data class Resultat(val issue: IssueInvitation, val texte: String) : Etat()
    }

    private val _etat = MutableStateFlow<Etat>(Etat.Aucune)
    val etat: StateFlow<Etat> = _etat.asStateFlow()

    /**
     * Going through the application context keeps the preferences file independent of whichever
     * screen called.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** D'où vient le jeton ; [trace] figure dans le journal. */
    enum class Source(val trace: String) { LIEN("lien"), COLLAGE("collage") }

    /** Jeton mémorisé en attente d'acceptation. */
    fun jetonEnAttente(ctx: Context): String? =
        prefs(ctx).getString(CLE_JETON, null)?.takeIf { it.isNotBlank() }

    /**
     * Vrai s'il reste une attente non aboutie (jeton ou code de parrainage).
     *
     * C'est volontairement **indépendant de l'état** : lu en préférences, donc encore vrai après un
     * redémarrage, alors que [etat] revient à `Aucune`.
     */
    fun quelqueChoseEnAttente(ctx: Context): Boolean =
        jetonEnAttente(ctx) != null ||
            prefs(ctx).getString(CLE_PARRAINAGE, null)?.isNotBlank() == true

    /**
     * Reçoit un jeton et se met en route : charge le contexte et accepte si possible.
     */
    fun retenir(ctx: Context, jeton: String, source: Source) {
        if (jeton.isBlank()) return
        Log.d("Invitation", "🟦 [028] jeton retrouve par ${source.trace} : $jeton")
        // Mémorisé d'emblée, pour survivre jusqu'à la connexion.
        prefs(ctx).edit().putString(CLE_JETON, jeton).apply()
        _etat.value = Etat.EnCours
        // The context request and the acceptance below both start at once; their race is settled
        // in chargerContexte.
        portee.launch { chargerContexte(jeton) }
        traiterSiPossible(ctx)
    }

    /** Ferme la modale de confirmation. */
    fun fermer() {
        _etat.value = Etat.Aucune
    }

    /** Efface l'état affiché ; le jeton reste en préférences. */
    fun oublier() {
        _etat.value = Etat.Aucune
    }

    /**
     * Mémorise un code de **parrainage**, mis en majuscules, à créditer une fois connecté.
     */
    fun retenirParrainage(ctx: Context, code: String) {
        if (code.isBlank()) return
        Log.d("Invitation", "🟦 [028] parrainage retrouve : ${code.uppercase()}")
        // Stored upper-case; the credit step upper-cases again, so the code sent is upper-case
        // either way.
        prefs(ctx).edit().putString(CLE_PARRAINAGE, code.uppercase()).apply()
        traiterSiPossible(ctx)
    }

    /**
     * Si l'utilisateur est connecté (et pas en invité), accepte le jeton d'invitation en attente,
     * puis crédite le code de parrainage en attente. Un seul traitement à la fois ([enVol]).
     */
    fun traiterSiPossible(ctx: Context) {
        // Without a real signed-in user nothing is sent; the token and referral code stay stored
        // until a later call finds one.
        if (AuthManager.currentUser?.uid == null) return
        if (AuthManager.isGuest()) return
        if (enVol) return
        val appContext = ctx.applicationContext
        portee.launch {
            if (enVol) return@launch
            // The flag is re-checked and set on the main thread inside the coroutine: the early
            // check runs before launch, so two calls queued back to back would both pass it
            // without this second check.
            enVol = true
            try {
                accepterJetonEnAttente(appContext)
                crediterParrainageEnAttente(appContext)
            } finally {
                enVol = false
            }
        }
    }

    /**
     * Volatile because the early check in traiterSiPossible can run on a thread other than the
     * main one where the coroutine sets it.
     */
    @Volatile private var enVol = false

    /**
     * Lit le jeton et mémorise **le contexte**, pour que la modale puisse dire *qui invite*, *ce
     * qu'on rejoint* et *de quel type* — pas seulement « quelqu'un vous invite ».
     *
     * Silencieux sur échec : l'état reste tel quel.
     */
    private suspend fun chargerContexte(jeton: String) {
        val json = TogezerApi.get("/api/invite/info?token=${URLEncoder.encode(jeton, "UTF-8")}", false).getOrNull()
            ?: run {
                Log.d("Invitation", "🟦 [028] contexte indisponible pour $jeton")
                return
            }
        val annulee = chaine(json, "status") == "cancelled"
        // Ne pas écraser une réponse déjà donnée par une acceptation en cours.
        if (_etat.value is Etat.Resultat || enVol) return
        _etat.value = Etat.Contexte(
            invitant = chaine(json, "inviterName"),
            nom = chaine(json, "contextName"),
            type = chaine(json, "contextType"),
            annulee = annulee,
        )
    }

    private suspend fun accepterJetonEnAttente(ctx: Context) {
        // Retiré avant l'appel ; remis plus bas si l'issue permet de rejouer.
        val jeton = jetonEnAttente(ctx) ?: return
        // Removing the token before the network call means a second run cannot post it twice; only
        // RESEAU and SESSION put it back below, so any other outcome consumes it for good.
        prefs(ctx).edit().remove(CLE_JETON).apply()

        // Nom tiré du contexte déjà chargé, remplacé par celui de la réponse s'il y en a un.
        val contexteCharge = _etat.value.let { it as? Etat.Contexte }
        var nom = contexteCharge?.nom
        _etat.value = Etat.EnCours

        val charge = JSONObject().put("token", jeton)
        val res = TogezerApi.post("/api/invite/accept", charge)

        // La *décision* reprend le code (cf. [IssueInvitation.decider]) ; le nom sert seulement au
        // message, et retombe sur le contexte déjà lu si l'accept ne l'a pas donné.
        val reponse = res.getOrNull()
        // Any success counts as 200; an ApiException carries the server's code; any other failure
        // becomes -1, which the log below treats as a network error.
        val http = when {
            reponse != null -> 200
            res.exceptionOrNull() is ApiException -> (res.exceptionOrNull() as ApiException).code
            else -> IssueInvitation.CODE_RESEAU
        }
        val contexteJson = reponse?.optJSONObject("context")
        nom = chaine(contexteJson, "name") ?: nom

        if (http == IssueInvitation.CODE_RESEAU) Log.e("Invitation", "🟫 [028] acceptation par lien : reseau — ${res.exceptionOrNull()?.message}")
        else Log.d("Invitation", "🟦 [028] acceptation par lien HTTP $http — ${nom ?: "sans contexte"}")

        val dejaMembre = reponse?.optBoolean("already", false) == true
        // Null when the field is absent or null, so "not said" stays distinct from an explicit
        // false in the decision.
        val existeEncore = contexteJson?.takeIf { it.has("ok") && !it.isNull("ok") }?.optBoolean("ok")
        // Unknown only when neither the loaded context nor the response gives a type.
        val typeInconnu = contexteCharge?.type.isNullOrBlank() && chaine(contexteJson, "type") == null

        val issue = IssueInvitation.decider(
            accepter = true,
            code = http,
            already = dejaMembre,
            contexteOk = existeEncore,
            sansContexte = typeInconnu,
        )

        // Sur une issue RESEAU ou SESSION, le jeton est remis en attente pour être rejoué.
        if (issue == IssueInvitation.RESEAU || issue == IssueInvitation.SESSION) {
            prefs(ctx).edit().putString(CLE_JETON, jeton).apply()
        }

        _etat.value = Etat.Resultat(issue, InvitationsRecues.texteIssue(ctx, issue, nom, http))
    }

    /**
     * Crédite le parrainage mémorisé, **une fois connecté**. Un échec est seulement journalisé.
     */
    private suspend fun crediterParrainageEnAttente(ctx: Context) {
        val code = prefs(ctx).getString(CLE_PARRAINAGE, null)?.takeIf { it.isNotBlank() } ?: return
        // Removed before the call and never put back: a refused or failed credit is only logged,
        // and the code is gone.
        prefs(ctx).edit().remove(CLE_PARRAINAGE).apply()
        val res = TogezerApi.post("/api/referral/apply", JSONObject().put("code", code.uppercase()))
        if (res.isSuccess) {
            Log.d("Invitation", "🟦 [028] parrainage applique : $code")
            // Ne pas écraser un verdict déjà affiché.
            if (_etat.value !is Etat.Resultat) {
                _etat.value = Etat.Resultat(
                    IssueInvitation.ACCEPTEE,
                    ctx.getString(R.string.invitation_lien_parrainage_applique, code),
                )
            }
        } else {
            Log.e("Invitation", "🟥 [028] parrainage refuse : $code — ${res.exceptionOrNull()?.message}")
        }
    }

    /** Valeur texte du champ, ou `null` s'il est absent, nul ou vide. */
    private fun chaine(json: JSONObject?, cle: String): String? =
        json?.takeIf { it.has(cle) && !it.isNull(cle) }?.optString(cle)?.takeIf { it.isNotBlank() }
}
