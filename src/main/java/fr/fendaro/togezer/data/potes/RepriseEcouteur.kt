package fr.fendaro.togezer.data.potes

/**
 * Backoff exponentiel pour la reprise d'un écouteur :
 * 2s → 4s → 8s → 16s → 32s, puis abandon.
 */
object RepriseEcouteur {
    const val MAX = 5
    const val DELAI_INITIAL_MS = 2_000L

    /**
     * Délai avant la tentative n + 1, ou `null` quand les [MAX] tentatives sont
     * consommées. Doublement à chaque tentative.
     */
    fun delai(tentative: Int): Long? =
        if (tentative in 1..MAX) DELAI_INITIAL_MS shl (tentative - 1) else null
}
