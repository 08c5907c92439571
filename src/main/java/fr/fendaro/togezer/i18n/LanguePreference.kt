package fr.fendaro.togezer.i18n

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

/**
 * Choix de langue de l’app, indépendant de la langue du système.
 *
 * "system" (défaut) suit les réglages Android ; "fr" / "en" forcent la langue
 * via un contexte enveloppé. Un changement recrée l’Activity hôte.
 *
 * La langue effective est déclarée au serveur ([DeclarationLangue]).
 */
object LanguePreference {

    const val SYSTEME = "system"
    private const val FICHIER = "togezer_prefs"
    private const val CLE = "app_language"
    /**
     * Only these values are accepted; anything else stored is read back as SYSTEME.
     */
    val CODES = listOf(SYSTEME, "fr", "en")

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)

    fun code(context: Context): String =
        prefs(context).getString(CLE, SYSTEME).orEmpty().let { if (it in CODES) it else SYSTEME }

    fun definir(context: Context, code: String) {
        // Unknown codes and unchanged choices return early, so no Activity recreation is
        // triggered.
        if (code !in CODES || code == code(context)) return
        prefs(context).edit().putString(CLE, code).apply()
        // Recrée l’Activity hôte pour appliquer la nouvelle langue.
        context.activite()?.recreate()
    }

    /** Activity hôte d’un context, ou null s’il n’y en a pas. */
    fun Context.activite(): Activity? {
        var courant: Context? = this
        // Walks down the ContextWrapper chain; it returns null when a non-wrapper, non-Activity
        // context is reached.
        while (courant !is Activity) {
            courant = (courant as? ContextWrapper)?.baseContext ?: return null
        }
        return courant as Activity
    }

    /** Contexte localisé selon le choix ; inchangé si le choix est "system". */
    fun enveloppe(base: Context): Context {
        val code = code(base)
        if (code == SYSTEME) return base
        val locale = Locale.forLanguageTag(code)
        // Aligne aussi la langue par défaut du processus.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration).apply {
            setLocale(locale)
            // Right-to-left locales would flip the layout, although only fr and en are allowed
            // here.
            setLayoutDirection(locale)
        }
        return base.createConfigurationContext(config)
    }

    /** Langue affichée : le choix manuel, ou le français/anglais système (repli français). */
    fun codeEffectif(context: Context): String {
        val code = code(context)
        if (code != SYSTEME) return code
        // Any system language other than English falls back to French, for example "de" gives
        // "fr".
        val systeme = context.resources.configuration.locales[0].language
        return if (systeme == "en") "en" else "fr"
    }
}
