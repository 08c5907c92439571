/*
 * Keeps a bande link's plafond, expiry and validation flag in private SharedPreferences, under
 * keys of the form "<code>.<attribute>". retenir and memoriser write all three keys, retenu reads
 * them back, and oublier or supprimer removes them.
 */
package fr.fendaro.togezer.data.bandes

import android.content.Context
import android.content.SharedPreferences

/**
 * Mémoire locale des attributs d’un lien de bande, dans des `SharedPreferences` non chiffrées.
 */
object MemoireLienBande {

    private const val PREFS = "togezer.bande.lien.memoire"
    /**
     * Going through applicationContext means any Context passed in reaches the same preferences
     * file.
     */
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun retenir(ctx: Context, lien: BandesUsageApi.LienCree) {
        // A null expireLe is written as 0, which retenu later turns back into null.
        prefs(ctx).edit()
            .putInt("${lien.code}.plafond", lien.plafond)
            .putLong("${lien.code}.expireLe", lien.expireLe ?: 0L)
            .putBoolean("${lien.code}.validation", lien.validationRequise)
            .apply()
    }

    data class Retenu(val plafond: Int, val expireLe: Long?, val validationRequise: Boolean)

    fun retenu(ctx: Context, code: String): Retenu? {
        val p = prefs(ctx)
        /**
         * Only the plafond key marks a stored link, so a stored plafond of 0 still returns a
         * Retenu.
         */
        if (!p.contains("$code.plafond")) return null
        val exp = p.getLong("$code.expireLe", 0L).takeIf { it > 0L }
        return Retenu(p.getInt("$code.plafond", 0), exp, p.getBoolean("$code.validation", false))
    }

    fun oublier(ctx: Context, code: String) {
        // apply commits asynchronously, so the removal is not guaranteed on disk when this
        // returns.
        prefs(ctx).edit().remove("$code.plafond").remove("$code.expireLe").remove("$code.validation").apply()
    }

    /** Retient les réglages choisis à la création ; un plafond null est écrit 0 (inconnu). */
    fun memoriser(ctx: Context, code: String, plafond: Int?, expireLe: Long?, validationRequise: Boolean) {
        prefs(ctx).edit()
            .putInt("$code.plafond", plafond ?: 0)
            .putLong("$code.expireLe", expireLe ?: 0L)
            .putBoolean("$code.validation", validationRequise)
            .apply()
    }

    fun supprimer(ctx: Context, code: String) = oublier(ctx, code)
}
