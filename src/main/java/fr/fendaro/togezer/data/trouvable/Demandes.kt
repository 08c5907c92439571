package fr.fendaro.togezer.data.trouvable

import android.content.Context
import android.util.Log
import fr.fendaro.togezer.auth.AuthManager

/**
 * Décisions locales sur les demandes de téléphone.
 * Une demande écartée n'est reproposée que 7 jours plus tard.
 */
object Demandes {
    private const val PREFS = "togezer.demandes"
    private const val DELAI_MS = 7L * 24 * 60 * 60 * 1000  // 7 jours

    enum class Cle(val id: String) {
        INVITATION_SMS("telephone.invitation_sms"),
        CONTACTS("telephone.contacts"),
        REJOINDRE("telephone.rejoindre"),
    }

    /**
     * Held in memory only and shared by every key, so it resets when the process restarts.
     */
    @Volatile private var afficheeCetteSession = false

    private fun cleEcartee(cle: Cle) = "togezer.demande.${cle.id}.ecarteeLe"

    private fun ecarteeRecemment(ctx: Context, cle: Cle): Boolean {
        val le = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(cleEcartee(cle), 0L)
        // Zero means never dismissed; a stored time later than now also counts as recent.
        return le > 0L && System.currentTimeMillis() - le < DELAI_MS
    }

    /**
     * Vérifie qu'une demande est appropriée — pas de téléphone (aDeclareUnTelephone),
     * pas invité, pas écarté récemment, pas déjà montré cette session —
     * et la réserve pour la session si oui.
     */
    suspend fun reserverDemandeTelephone(ctx: Context, cle: Cle): Boolean {
        if (afficheeCetteSession) return false
        if (AuthManager.isGuest()) return false
        if (ecarteeRecemment(ctx, cle)) return false
        // Null counts as unknown, so a request is shown only once the answer is a definite false.
        if (Trouvable.aDeclareUnTelephone() != false) return false  // seul false donne lieu à une demande
        // Checked again under the lock so two concurrent callers reserve at most one request per
        // session.
        synchronized(this) {
            if (afficheeCetteSession) return false
            afficheeCetteSession = true
        }
        Log.d("Demandes", "🟦 demande ${cle.id} affichee")
        return true
    }

    fun ecarter(ctx: Context, cle: Cle) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(cleEcartee(cle), System.currentTimeMillis()).apply()
        Log.d("Demandes", "🟦 demande ${cle.id} ecartee pour 7 jours")
    }
}
