package fr.fendaro.togezer.ui.components

import android.content.Context

/**
 * Première rencontre d'une fonction : l'invite à un coup de pouce
 * s'affiche une seule fois par fonction, via un simple drapeau de
 * préférence partagée.
 */
object PremiereRencontre {
    private const val PREFS = "togezer.aide"
    /**
     * A key never marked reads as false, so every function starts unseen; apply() updates the
     * in-memory value at once and writes to disk later.
     */
    fun dejaVue(ctx: Context, cle: String): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(cle, false)
    fun marquer(ctx: Context, cle: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(cle, true).apply()
    }
}
