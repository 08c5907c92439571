package fr.fendaro.togezer.features.freemium

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/**
 * Source des plafonds de quotas.
 *
 * Les plafonds (valeur + période) viennent de `config/quotas` dans Firestore.
 * Les constantes en dur de [REPLI] servent tant que le doc n'a pas été lu, et
 * le repli tient si le doc est absent, illisible ou écrit dans un format inconnu
 * (jamais de plantage, l'erreur est loguée).
 *
 * Chargement via [charger] ; les lectures ([plafond], [coutPointsIA]) sont de
 * la mémoire pure.
 */
object QuotaConfig {

    const val REPLI_COUT_POINTS_IA = 500

    /// Plafonds de repli (valeur + période), conservés à l'identique tant que le
    /// doc Firestore ne redéfinit pas la clé.
    val REPLI: Map<String, Plafond> = mapOf(
        "pulsePhoto"   to Plafond(5, "day"),
        "aiCalls"      to Plafond(5, "day"),
        "colocReceipt" to Plafond(20, "month"),
        "smsInvite"    to Plafond(10, "month"),
        "cdcCreate"    to Plafond(5, "month"),
        "placesSearch" to Plafond(20, "month"),
    )

    /**
     * Volatile so readers on other threads see the whole map swapped in by charger, which never
     * mutates it in place.
     */
    @Volatile
    private var plafonds: Map<String, Plafond> = REPLI

    @Volatile
    private var coutPointsIA: Int = REPLI_COUT_POINTS_IA

    /** true une fois `config/quotas` lu (diag) — sinon [plafond] sert le repli. */
    @Volatile
    var chargeDepuisFirestore: Boolean = false
        private set

    /** Plafond à appliquer pour [cle] : doc Firestore, ou repli si la clé manque. */
    fun plafond(cle: String): Plafond = plafonds[cle] ?: REPLI[cle] ?: Plafond(0, "day")

    /**
     * Coût en points virtuels d'une action IA (défaut 500 si le doc Firestore
     * ne le redéfinit pas).
     */
    fun coutPointsIA(): Int = coutPointsIA

    /**
     * Lit `config/quotas` (cache/réseau Firestore). Réseau indisponible
     * ou doc absent → repli ; doc mal formé → ce plafond précis garde
     * sa valeur de repli.
     */
    suspend fun charger() {
        try {
            val doc = FirebaseFirestore.getInstance()
                .collection("config")
                .document("quotas")
                .get()
                .await()
            if (!doc.exists()) {
                Log.w("Togezer", "\uD83D\uDFEB [quotas] config/quotas absent — repli sur les constantes")
                return
            }
            // Only keys present in REPLI are read; any extra key in the doc is ignored.
            plafonds = REPLI.mapValues { (cle, replis) ->
                val bloc = doc.get(cle) as? Map<*, *>
                // Any JSON number is accepted and truncated by toInt, so 5.9 becomes 5.
                val limite = (bloc?.get("limit") as? Number)?.toInt()
                val periode = bloc?.get("period") as? String
                // Only "day" and "month" are accepted; any other period, or a missing field, keeps
                // that key's fallback value.
                if (limite != null && periode != null &&
                    (periode == "day" || periode == "month")
                ) {
                    Plafond(limite, periode)
                } else {
                    Log.w("Togezer", "\uD83D\uDFEB [quotas] $cle illisible dans config/quotas — repli")
                    replis
                }
            }
            // Missing or non-numeric → 500.
            coutPointsIA = (doc.get("aiPointsCost") as? Number)?.toInt()
                ?: REPLI_COUT_POINTS_IA
            // Set only after a full read; an absent doc or an exception leaves it false and the
            // values unchanged.
            chargeDepuisFirestore = true
            Log.d(
                "Togezer",
                "\uD83D\uDFE9 [quotas] config/quotas lu — " +
                    plafonds.entries.joinToString(" ") { "${it.key}=${it.value.limite}/${it.value.periode}" }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Togezer", "\uD83D\uDFE5 [quotas] config/quotas illisible (${e.javaClass.simpleName}: ${e.message}) — repli sur les constantes")
        }
    }
}
