package fr.fendaro.togezer.data.invite

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import fr.fendaro.togezer.auth.AuthSession

/**
 * Au premier lancement : faut-il demander au visiteur si quelqu'un l'invite ?
 *
 * On demande si le visiteur n'est pas connecté, qu'aucun jeton d'entrée n'est en attente
 * et qu'on ne lui a jamais demandé.
 */
object DemandeInvitationInstallation {

    private const val PREFS = "togezer.invitation"
    private const val CLE_DEMANDEE = "demandeeAuPremierLancement"

    /**
     * Always goes through applicationContext, so any Context (activity or service) reaches the
     * same preferences file.
     */
    private fun Context.prefs(): SharedPreferences =
        applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Session non authentifiée. */
    fun sansSession(session: AuthSession): Boolean =
        session is AuthSession.Unauthenticated

    /** On ne demande QUE si : pas connecté, aucun jeton à honorer, pas encore demandé. */
    fun doitDemander(session: AuthSession, jetonEnAttente: Boolean, dejaDemandee: Boolean): Boolean =
        doitDemander(sansSession(session), jetonEnAttente, dejaDemandee)

    /** Version boot : lit le jeton en attente et le drapeau dans les prefs de l'installation. */
    fun doitDemander(ctx: Context, session: AuthSession): Boolean =
        doitDemander(
            session = session,
            jetonEnAttente = InvitationParLien.quelqueChoseEnAttente(ctx),
            dejaDemandee = ctx.prefs().getBoolean(CLE_DEMANDEE, false),
        )

    /** Retient qu'on a déjà demandé, et journalise l'issue. */
    fun marquerDemandee(ctx: Context, issue: String) {
        // Written before logging with apply(), so the flag is committed in the background; once
        // true it is never reset here.
        ctx.prefs().edit().putBoolean(CLE_DEMANDEE, true).apply()
        Log.d("Invitation", "🟦 [028] premier lancement, invitation : $issue")
    }

    /**
     * Pure rule behind both overloads: all three conditions must hold, so a pending token or a
     * prior ask suppresses the question.
     */
    fun doitDemander(sansSession: Boolean, jetonEnAttente: Boolean, dejaDemandee: Boolean): Boolean =
        sansSession && !jetonEnAttente && !dejaDemandee
}
