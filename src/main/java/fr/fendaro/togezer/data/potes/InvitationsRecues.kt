/*
 * Sends the user's answers to received invitations and publishes the outcome as state flows that
 * screens observe. `repondre` and `changerReponse` each reserve the message in `_enCours`, post to
 * the API in a coroutine that outlives screens, and map the HTTP code and JSON to an
 * `IssueInvitation`. They then announce a timed banner tagged with the origin view and release the
 * reservation in `finally`. Accepted or refused invitations that count as withdrawn are added to
 * `retirees` and closed in the inbox. `oublier` cancels all of this and empties every flow, for
 * example when the account changes.
 */
package fr.fendaro.togezer.data.potes

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.trouvable.Demandes
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Les réponses aux invitations REÇUES dans la boîte de réception : accepter,
 * peut-être ou refuser (`POST /api/invite/accept` / `decline`), changer une
 * réponse déjà donnée (`POST /api/invite/reponse`), puis l'issue affichée dans
 * la vue d'où l'on a répondu. La décision, elle, est dans [IssueInvitation] et
 * [IssueChangementReponse].
 */
object InvitationsRecues {

    private const val TAG = "InvitationsRecues"

    /** Durée d'affichage du bandeau d'issue. */
    private const val DUREE_ISSUE_MS = 6_000L

    /** Portée propre à l'objet, indépendante des écrans. */
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Numéro de la dernière issue : seul le bandeau qui l'a posée peut l'effacer. */
    private val compteur = AtomicLong(0)

    /**
     * Acts as a per-message lock: an id present here means a request for that message is in
     * flight.
     */
    private val _enCours = MutableStateFlow<Map<String, ReponseProposee>>(emptyMap())
    /** Par id de message, la réponse en cours d'envoi. */
    val enCours: StateFlow<Map<String, ReponseProposee>> = _enCours.asStateFlow()

    private val _issue = MutableStateFlow<ReponseInvitation?>(null)
    /** La dernière issue, avec l'origine de la vue d'où la réponse est partie. */
    val issue: StateFlow<ReponseInvitation?> = _issue.asStateFlow()

    private val _demandeRejoindre = MutableStateFlow<String?>(null)
    /** L'origine où demander le téléphone après avoir rejoint, null sinon. */
    val demandeRejoindre: StateFlow<String?> = _demandeRejoindre.asStateFlow()

    private val _retirees = MutableStateFlow<Set<String>>(emptySet())
    /** Ids et jetons des invitations qui ne s'affichent plus (cf. [IssueInvitation.estRetiree]). */
    val retirees: StateFlow<Set<String>> = _retirees.asStateFlow()

    /**
     * Répond à une invitation en attente. Une seule réponse à la fois par message :
     * un second appel pendant l'envoi est ignoré.
     */
    fun repondre(context: Context, message: FirestoreInboxMessage, proposee: ReponseProposee, origine: String) {
        // A message with no usable token is ignored silently, with no banner.
        val token = message.token?.takeIf { it.isNotBlank() } ?: return
        if (!reserver(message.id, proposee)) return
        // The application context is kept so the coroutine does not hold on to the calling screen.
        val ctx = context.applicationContext
        // This runs in the object's own scope, so leaving the screen does not stop it; `finally`
        // releases the message even when `oublier` cancels the send.
        portee.launch {
            try {
                val accepter = ReponsesInvitation.accepte(proposee)
                val charge = JSONObject().put("token", token)
                // Le rsvp ne part que pour un événement (yes / maybe) ; le refus a sa propre route.
                ReponsesInvitation.rsvp(message.contextType, proposee)?.let { charge.put("rsvp", it) }
                val (json, http) = poster(if (accepter) "/api/invite/accept" else "/api/invite/decline", charge)

                // `contexteOk` is null unless the server's `context` object has a non-null `ok`.
                // `sansContexte` is true only when the message has neither a context type nor a
                // context id.
                val contexte = json?.optJSONObject("context")
                val issue = IssueInvitation.decider(
                    accepter = accepter,
                    code = http,
                    already = json?.optBoolean("already", false) == true,
                    contexteOk = contexte?.takeIf { it.has("ok") && !it.isNull("ok") }?.optBoolean("ok"),
                    sansContexte = message.contextType.isNullOrBlank() && message.contextId.isNullOrBlank(),
                )
                Log.d(TAG, "🟦 invitation ${message.id.take(8)} : ${ReponsesInvitation.valeur(proposee)} HTTP $http → $issue")

                // The server's context name is preferred over the one stored on the message; blank
                // names count as missing.
                val nom = contexte?.optString("name")?.takeIf { it.isNotBlank() }
                    ?: message.contextName?.takeIf { it.isNotBlank() }
                // « Peut-être » aboutit comme une acceptation, mais se dit autrement.
                val texte = if (proposee == ReponseProposee.PEUT_ETRE && issue == IssueInvitation.REJOINT) {
                    if (nom != null) ctx.getString(R.string.inbox_invitation_peut_etre, nom)
                    else ctx.getString(R.string.inbox_invitation_peut_etre_sans_nom)
                } else texteIssue(ctx, issue, nom, http)

                // Both the id and the token are added, so a view that filters on either one hides
                // the invitation.
                if (issue.retiree) {
                    _retirees.update { it + setOf(message.id, token) }
                    clore(message.id, issue)
                }
                // A banner is posted for every outcome, failures included.
                annoncer(issue, texte, origine)
                // The phone request is raised only after a real join, and only if `Demandes`
                // grants it. The origin is stored so only the view the user answered from shows
                // it.
                if (accepter && issue.genre == IssueInvitation.Genre.REJOINT &&
                    Demandes.reserverDemandeTelephone(ctx, Demandes.Cle.REJOINDRE)
                ) {
                    _demandeRejoindre.value = origine
                }
            } finally {
                liberer(message.id)
            }
        }
    }

    /** Change une réponse déjà donnée ; la nouvelle part en valeur canonique (yes / maybe / no). */
    fun changerReponse(context: Context, message: FirestoreInboxMessage, proposee: ReponseProposee, origine: String) {
        val token = message.token?.takeIf { it.isNotBlank() } ?: return
        if (!reserver(message.id, proposee)) return
        val ctx = context.applicationContext
        portee.launch {
            try {
                // Only the HTTP code matters here; the response body is dropped.
                val (_, http) = poster(
                    "/api/invite/reponse",
                    JSONObject().put("token", token).put("reponse", ReponsesInvitation.valeur(proposee)),
                )
                val changement = IssueChangementReponse.decider(http)
                Log.d(TAG, "🟦 changement ${message.id.take(8)} : ${ReponsesInvitation.valeur(proposee)} HTTP $http → $changement")
                val nom = message.contextName?.takeIf { it.isNotBlank() }
                // Le bandeau ne connaît que IssueInvitation : on y reporte le même genre.
                val issue = when (changement) {
                    // The change outcomes are folded into `IssueInvitation` values for the banner.
                    // `INCONNUE` and `BANDE` fall back to `ECHEC` but get their own text below,
                    // and `CHANGEE` gets its own text instead of the join text.
                    IssueChangementReponse.CHANGEE -> IssueInvitation.REJOINT
                    IssueChangementReponse.AUTRE_COMPTE -> IssueInvitation.AUTRE_COMPTE
                    IssueChangementReponse.INTROUVABLE -> IssueInvitation.INTROUVABLE
                    IssueChangementReponse.ANNULEE -> IssueInvitation.ANNULEE
                    IssueChangementReponse.SESSION -> IssueInvitation.SESSION
                    IssueChangementReponse.RESEAU -> IssueInvitation.RESEAU
                    IssueChangementReponse.INCONNUE, IssueChangementReponse.BANDE,
                    IssueChangementReponse.ECHEC -> IssueInvitation.ECHEC
                }
                val texte = when (changement) {
                    IssueChangementReponse.CHANGEE ->
                        if (nom != null) ctx.getString(R.string.inbox_reponse_changee, nom)
                        else ctx.getString(R.string.inbox_reponse_changee_sans_nom)
                    IssueChangementReponse.INCONNUE -> ctx.getString(R.string.inbox_reponse_inconnue)
                    IssueChangementReponse.BANDE -> ctx.getString(R.string.inbox_reponse_bande)
                    else -> texteIssue(ctx, issue, nom, http)
                }
                annoncer(issue, texte, origine)
            } finally {
                liberer(message.id)
            }
        }
    }

    /** Ferme la demande de téléphone. */
    fun fermerDemandeRejoindre() {
        _demandeRejoindre.value = null
    }

    /** Le texte d'une issue ; [nom] est celui du contexte, [http] le code reçu (-1 hors réseau). */
    fun texteIssue(ctx: Context, issue: IssueInvitation, nom: String?, http: Int): String = when (issue) {
        IssueInvitation.REJOINT ->
            if (nom != null) ctx.getString(R.string.inbox_invitation_rejoint, nom)
            else ctx.getString(R.string.inbox_rejoint)
        IssueInvitation.DEJA_REJOINT -> ctx.getString(R.string.inbox_invitation_deja_rejoint)
        IssueInvitation.ACCEPTEE -> ctx.getString(R.string.inbox_invitation_acceptee)
        IssueInvitation.REFUSEE -> ctx.getString(R.string.inbox_invitation_refusee)
        IssueInvitation.DEJA_REFUSEE -> ctx.getString(R.string.inbox_invitation_deja_refusee)
        IssueInvitation.DEJA_ACCEPTEE -> ctx.getString(R.string.inbox_invitation_deja_acceptee)
        IssueInvitation.CONTEXTE_DISPARU ->
            if (nom != null) ctx.getString(R.string.inbox_invitation_contexte_disparu, nom)
            else ctx.getString(R.string.inbox_invitation_contexte_disparu_sans_nom)
        IssueInvitation.AUTRE_COMPTE -> ctx.getString(R.string.inbox_invitation_autre_compte)
        IssueInvitation.INTROUVABLE -> ctx.getString(R.string.inbox_invitation_introuvable)
        IssueInvitation.ANNULEE -> ctx.getString(R.string.inbox_invitation_annulee)
        IssueInvitation.SESSION -> ctx.getString(R.string.inbox_invitation_session)
        IssueInvitation.RESEAU -> ctx.getString(R.string.inbox_invitation_reseau)
        // Le code brut figure dans le message, par exemple un 503.
        IssueInvitation.ECHEC -> ctx.getString(R.string.inbox_invitation_echec, http)
    }

    /** Vide l'état lié au compte ; un envoi en cours est abandonné. */
    fun oublier() {
        // Children are cancelled first, so pending sends and banner timers stop before the flows
        // are emptied.
        portee.coroutineContext.cancelChildren()
        _enCours.value = emptyMap()
        _issue.value = null
        _demandeRejoindre.value = null
        _retirees.value = emptySet()
    }

    /** Vrai si [id] n'avait aucune réponse en cours ; la réserve alors pour [proposee]. */
    private fun reserver(id: String, proposee: ReponseProposee): Boolean {
        var libre = false
        // `update` may run the lambda more than once under contention, so `libre` is reassigned
        // each time and ends up holding the attempt that was kept. If "m1" is absent it is added
        // and the method returns true; a second call then finds "m1" and returns false.
        _enCours.update { libre = id !in it; if (libre) it + (id to proposee) else it }
        return libre
    }

    private fun liberer(id: String) = _enCours.update { it - id }

    /** Le corps et le code : 200 sur succès, celui de l'[ApiException], -1 hors réseau. */
    private suspend fun poster(route: String, charge: JSONObject): Pair<JSONObject?, Int> {
        // Success always counts as 200, whatever code the server really sent. An `ApiException`
        // keeps its own code, and every other failure becomes `CODE_RESEAU`, the only case that is
        // logged as an error.
        val res = TogezerApi.post(route, charge)
        val erreur = res.exceptionOrNull()
        val http = when {
            res.isSuccess -> 200
            erreur is ApiException -> erreur.code
            else -> IssueInvitation.CODE_RESEAU
        }
        if (http == IssueInvitation.CODE_RESEAU) Log.e(TAG, "🟫 $route : reseau — ${erreur?.message}")
        return res.getOrNull() to http
    }

    /** Pose l'issue pour [origine], puis l'efface après [DUREE_ISSUE_MS] si aucune autre ne l'a remplacée. */
    private fun annoncer(issue: IssueInvitation, texte: String, origine: String) {
        // Each banner gets a new number. If banner 5 is posted and then banner 6 two seconds
        // later, banner 5's timer finds id 6 and leaves it; banner 6 clears itself six seconds
        // after it was posted.
        val id = compteur.incrementAndGet()
        _issue.value = ReponseInvitation(id, issue, texte, origine)
        portee.launch {
            delay(DUREE_ISSUE_MS)
            _issue.update { if (it?.id == id) null else it }
        }
    }

    /** L'entrée reste dans l'inbox, close, avec l'issue en minuscules. */
    private fun clore(messageId: String, issue: IssueInvitation) {
        // Without a signed-in user the entry is not closed. Otherwise the outcome is stored by
        // name in lowercase, for example REJOINT becomes "rejoint".
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        PotesRepository().cloreEntreeInbox(uid, messageId, issue.name.lowercase(Locale.ROOT))
    }
}
