package fr.fendaro.togezer.features.freemium

import android.util.Log

import fr.fendaro.togezer.data.api.TogezerApi

/**
 * Charge la grille des niveaux depuis le serveur, triée par niveau. Une grille chargée est gardée
 * en mémoire ; en cas d'échec, une liste vide est renvoyée sans mise en cache.
 */
object Niveaux {
    @Volatile private var enCache: List<NiveauServeur>? = null

    suspend fun charger(): List<NiveauServeur> {
        // A cached grid skips the network. Two callers racing before the first load may both
        // fetch.
        enCache?.let { return it }
        val result = TogezerApi.get("/api/points/grille", authenticated = false)
        // A failure returns early, so the cache stays empty and the next call retries.
        result.onFailure { Log.w("Niveaux", "grille : ${it.message}"); return emptyList() }
        val tab = result.getOrThrow().optJSONArray("niveaux") ?: return emptyList()
        val liste = (0 until tab.length()).map { i ->
            val o = tab.getJSONObject(i)
            // Missing fields become 0 or an empty string through opt*, not an exception.
            NiveauServeur(o.optInt("niveau"), o.optInt("seuil"), o.optString("nom"), o.optString("nomEN"), o.optString("emoji"))
        }.sortedBy { it.niveau }
        enCache = liste
        return liste
    }

    /**
     * An unknown level falls back to the lowest one, since the list is sorted by niveau.
     */
    fun actuel(niveaux: List<NiveauServeur>, niveau: Int) = niveaux.firstOrNull { it.niveau == niveau } ?: niveaux.firstOrNull()
    fun suivant(niveaux: List<NiveauServeur>, niveau: Int) = niveaux.firstOrNull { it.niveau == niveau + 1 }

    /** Barre linéaire entre le seuil du niveau courant et celui du niveau suivant - jamais le cumul absolu. */
    fun progression(niveaux: List<NiveauServeur>, niveau: Int, gagne: Int): Float {
        // An empty grid or the last level yields a full bar.
        val cour = actuel(niveaux, niveau) ?: return 1f
        val suiv = suivant(niveaux, niveau) ?: return 1f
        // This avoids dividing by zero or a negative span when thresholds are equal or out of
        // order. The bar shows as full instead.
        if (suiv.seuil <= cour.seuil) return 1f
        // Gain measured from the current threshold: seuil 100 to 300 with gagne 200 gives 0.5.
        // Values outside the range are clamped to 0 and 1.
        return ((gagne - cour.seuil).toFloat() / (suiv.seuil - cour.seuil)).coerceIn(0f, 1f)
    }
}
