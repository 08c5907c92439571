package fr.fendaro.togezer.data.events

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Purge du brouillon local dont la date est en texte libre.
 *
 * La forme de la date est consignée dans la console ; si elle est en texte
 * libre, le brouillon est retiré.
 *
 * Ne parle pas au réseau.
 */
object BrouillonsAnciens {

    private const val TAG = "BrouillonsAnciens"

    /** Fichier et clé du brouillon local. */
    const val PREFS_BROUILLON = "togezer_event_draft"
    const val CLE_BROUILLON = "draft_json"

    /** Marqueur de passage, dans le tiroir des drapeaux de migration. */
    private const val PREFS_ETAT = "togezer.migrations"
    private const val CLE_ETAT = "spec030.brouillons.date_texte_libre"

    /** Ce qu'un passage à blanc a trouvé et fait. Sert à dire les chiffres dans la console. */
    data class Releve(
        /** Brouillons lus sur le téléphone. */
        val lus: Int,
        /** Ceux qui portaient une date en texte libre, donc à supprimer. */
        val aSupprimer: Int,
        /** Ceux qui ont été supprimés. */
        val supprimes: Int,
    )

    /**
     * La passe, rejouable.
     *
     * `supprimer = false` ne retire rien, mais dit ce qui serait retiré.
     */
    fun purger(context: Context, supprimer: Boolean = true): Releve {
        val prefs = context.getSharedPreferences(PREFS_BROUILLON, Context.MODE_PRIVATE)
        val stocke = prefs.getString(CLE_BROUILLON, null)
        /**
         * With no stored draft nothing is read, and the report gives zero read.
         */
        if (stocke.isNullOrBlank()) {
            Log.d(TAG, "🟦 passage a blanc : 0 brouillon local, rien a compter")
            return Releve(0, 0, 0)
        }

        // On ne lit que la date ; un brouillon illisible compte comme lu, sans date.
        val date = try {
            // Only the "date" key is read. If the key is missing, opt gives null, which classifies
            // as absent.
            JSONObject(stocke).opt("date")
        } catch (e: Exception) {
            // Unparsable JSON is logged and treated as a draft without a date, so it is kept, not
            // removed.
            Log.w(TAG, "🟧 brouillon local illisible : ${e.message}")
            null
        }

        val forme = BrouillonDate.forme(date)
        /**
         * With a single draft this is either 0 or 1, so the same value fills both "to remove" and
         * "removed".
         */
        val atroces = BrouillonDate.compter(listOf(date))
        Log.d(TAG, "🟦 passage a blanc : 1 brouillon local lu, date = $forme, $atroces a supprimer")

        /**
         * With supprimer set to false, the report still gives the count to remove but shows 0
         * removed, and the stored draft is left untouched.
         */
        if (atroces == 0 || !supprimer) {
            return Releve(1, atroces, 0)
        }

        // Le brouillon entier est retiré.
        prefs.edit().remove(CLE_BROUILLON).apply()
        /**
         * The whole draft key goes, not just its date, and apply writes it asynchronously.
         */
        Log.d(TAG, "🟩 brouillon a date en texte libre supprime : $forme")
        return Releve(1, atroces, atroces)
    }

    /**
     * Le passage à blanc, une seule fois : un drapeau est posé ensuite, même
     * quand il n'y avait rien à supprimer.
     */
    fun purgerUneFois(context: Context) {
        val etat = context.getSharedPreferences(PREFS_ETAT, Context.MODE_PRIVATE)
        // Once the flag is set, later calls return without reading the draft.
        if (etat.getBoolean(CLE_ETAT, false)) return

        val releve = purger(context)
        Log.d(
            TAG,
            "🟩 spec 030 point 2 — brouillons lus : ${releve.lus}, a supprimer : ${releve.aSupprimer}, supprimes : ${releve.supprimes}",
        )
        // The flag is set only after the pass returns, so an exception inside purger leaves it
        // unset and the pass runs again next time.
        etat.edit().putBoolean(CLE_ETAT, true).apply()
    }
}
