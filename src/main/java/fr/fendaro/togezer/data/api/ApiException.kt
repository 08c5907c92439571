package fr.fendaro.togezer.data.api

import android.content.Context
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.freemium.UsageQuotaManager

// L'erreur API porte le code HTTP et le corps brut renvoyé par le serveur.
class ApiException(val code: Int, val corps: String) : Exception("HTTP $code: $corps") {

    /** Vrai si c'est un refus de quota de génération IA. */
    val refusQuotaIA: Boolean = code == 429 && (
        corps == "quota_ia_atteint" || corps.contains("ai_quota_exhausted")
    )

    // Sur un refus de quota IA, le corps brut est remplacé par un message lisible
    // avec le plafond ; sur un 401 "session_absente", par un texte clair. Sans
    // contexte, ou si le texte échoue, le corps brut est gardé.
    override val message: String = when {
        // Checked before the 401 case. A 429 counts as an AI quota refusal when the body is
        // exactly "quota_ia_atteint" or contains "ai_quota_exhausted".
        refusQuotaIA -> texte(
            R.string.quota_ia_atteint,
            UsageQuotaManager.plafond(UsageQuotaManager.Quota.AI_CALLS)
        ) ?: corps
        code == 401 && corps == "session_absente" ->
            texte(R.string.quota_session_absente) ?: corps
        else -> corps
    }

    /**
     * Returns only the readable message, without the class name or the "HTTP code:" text passed to
     * Exception.
     */
    override fun toString(): String = message

    companion object {
        /**
         * Volatile so that a context set on one thread is seen by errors built on other threads.
         * While it is null, every message stays the raw body.
         */
        @Volatile var contexte: Context? = null

        // Empaqueté par runCatching : une erreur ne doit pas mourir sur le texte qu'elle rapporte.
        private fun texte(id: Int, vararg args: Any): String? = runCatching {
            contexte?.getString(id, *args)
        }.getOrNull()
    }
}
