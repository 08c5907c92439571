package fr.fendaro.togezer.data.bandes

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Rejoindre une bande depuis un LIEN. Le code du lien est range dans des prefs
 * dediees le temps de l'entree, on lit ou il mene (nom, membres, etat de la bande),
 * puis le rejoindre n'est lance qu'avec un compte REEL (pas d'invite).
 */
object RejoindreBandeParLien {

    private const val TAG = "BandeLien"

    /** Prefs dediees au LIEN. */
    private const val PREFS = "togezer.bande.lien"

    /** Le code d'une bande offerte en lien, gardé le temps de l'entrée. */
    private const val CLE_CODE = "codeEnAttente"

    /**
     * Ou en est l'entree du lien :
     *  - [Lecture] : le lien vient d'etre retenu, on se demande ou il mene.
     *  - [Ou] : ce que montre le lien (le nom, les membres) et si le rejoindre est en vol.
     *  - [Resultat] : l'issue du rejoindre, ou RESEAU si la lecture a echoue.
     *  - [Aucun] : rien, ou la porte a ete fermee / oubliee.
     */
    sealed class Etat {
        data object Aucun : Etat()
        data object Lecture : Etat()
        data class Ou(val info: BandesUsageApi.InfoLien, val enVol: Boolean = false) : Etat()
        data class Resultat(
            val issue: IssueRejoindreBande,
            val nom: String?,
            val bandeId: String?,
        ) : Etat()
    }

    private val _etat = MutableStateFlow<Etat>(Etat.Aucun)
    val etat: StateFlow<Etat> = _etat.asStateFlow()

    @Volatile private var enVol = false

    /** Scope propre a l'objet : la demande ne depend pas de la vie d'une Activity. */
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The application context is used so the same prefs file is reached from any caller.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Le code d'une bande attendue, ou null s'il n'y en a pas (ou s'il est vide). */
    fun codeEnAttente(ctx: Context): String? =
        prefs(ctx).getString(CLE_CODE, null)?.takeIf { it.isNotBlank() }

    /** Un lien de bande vient d'etre servi : on RANGE son code, puis on SE DEMANDE
     *  ou il mene. */
    fun retenir(ctx: Context, code: String) {
        if (code.isBlank()) return
        Log.d(TAG, "🟦 [031] lien de bande retrouve : $code")
        // The write is asynchronous, so the read below uses the code passed in, not the prefs.
        prefs(ctx).edit().putString(CLE_CODE, code).apply()
        _etat.value = Etat.Lecture
        portee.launch { lireOuIlMene(code) }
    }

    /**
     * Relit le lien en attente. Ne relit QUE si l'etat est [Etat.Aucun] ET qu'un code
     * attend, sinon ne fait rien.
     */
    fun relireSiEnAttente(ctx: Context) {
        // The when lists every state, so adding a new Etat forces a decision here.
        when (_etat.value) {
            is Etat.Lecture, is Etat.Ou, is Etat.Resultat -> return
            is Etat.Aucun -> Unit
        }
        val code = codeEnAttente(ctx) ?: return
        _etat.value = Etat.Lecture
        portee.launch { lireOuIlMene(code) }
    }

    /** Lit la bande et PUBLIE où l'action mène (son nom + s'il se rejoint). */
    private suspend fun lireOuIlMene(code: String) {
        BandesUsageApi.infoLien(code)
            .onSuccess { info ->
                Log.d(
                    TAG,
                    "🟦 [031] lien $code → ${info.etat} · « ${info.nom} » " +
                        "(${info.membres} membres)",
                )
                // Un resultat deja publie n'est pas ecrase.
                if (_etat.value is Etat.Resultat) return
                _etat.value = Etat.Ou(info)
            }
            .onFailure {
                Log.e(TAG, "🟥 [031] page du lien $code indisponible : ${it.message}")
                // Lecture impossible : on publie RESEAU.
                _etat.value = Etat.Resultat(IssueRejoindreBande.RESEAU, null, null)
            }
    }

    /**
     * Répond « Rejoindre » sur la porte. Seul un compte REEL lance l'action, un invite
     * ne transporte rien. Publie l'issue dans [Etat.Resultat].
     */
    fun rejoindre(ctx: Context) {
        val ou = _etat.value as? Etat.Ou ?: return
        if (!ou.info.etat.vivant || ou.enVol) return
        val code = codeEnAttente(ctx) ?: return
        // No code or state is touched here: the code stays pending and the state stays Ou, so the
        // same tap works again once a real account is signed in.
        if (AuthManager.currentUser == null || AuthManager.isGuest()) {
            Log.d(TAG, "🟦 [031] rejoindre differe : pas de compte reel")
            return
        }
        // This flag blocks a second launch even when the state was changed in the meantime by
        // fermer or oublier, so the Ou.enVol check on its own is not enough.
        if (enVol) return
        enVol = true
        _etat.value = ou.copy(enVol = true)
        // Only the application context is kept in the coroutine, so a finished Activity is not
        // held while the request runs.
        val app = ctx.applicationContext
        portee.launch {
            try {
                val r = BandesUsageApi.rejoindre(code)
                // Le code n'est retire que si l'issue n'est ni RESEAU ni SESSION :
                // sinon il reste en attente pour une nouvelle tentative.
                if (r.issue != IssueRejoindreBande.RESEAU && r.issue != IssueRejoindreBande.SESSION) {
                    prefs(app).edit().remove(CLE_CODE).apply()
                }
                // A blank band name is published as null, so the screen can tell "no name" from an
                // empty string.
                _etat.value = Etat.Resultat(r.issue, ou.info.nom.ifBlank { null }, r.bandeId)
                // Membre : la bande rejointe s'ouvre.
                if (r.issue == IssueRejoindreBande.MEMBRE) OuverturesDemandees.ouvrirBande(r.bandeId)
            } finally {
                // This runs in finally so the flag is cleared even if rejoindre throws or the
                // scope is cancelled; otherwise every later tap would be ignored.
                enVol = false
            }
        }
    }

    /**
     * Ferme la porte (« Annuler ») : le code en attente est retire.
     */
    fun fermer(ctx: Context) {
        // Unlike oublier, this removes the code, so relireSiEnAttente will not bring the link
        // back.
        prefs(ctx).edit().remove(CLE_CODE).apply()
        _etat.value = Etat.Aucun
    }

    /** Remet l'etat a [Etat.Aucun] sans toucher au code en attente. */
    fun oublier() {
        _etat.value = Etat.Aucun
    }
}
