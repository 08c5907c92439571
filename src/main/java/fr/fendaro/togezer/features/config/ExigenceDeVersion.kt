package fr.fendaro.togezer.features.config

/**
 * Comparaison de versions pour le forçage de mise à jour.
 *
 * Compare des versions « x.y.z » composante par composante comme des nombres
 * (la lecture alphabétique piège : « 1.10 » est plus grand que « 1.9 », pas plus petit).
 * Tolérant : un composant vide ou non numérique compte pour 0, et on compare sur la
 * plus longue des deux. Pas d'état ni de réseau : fonction pure, testable seule.
 *
 * Garde d'ÉCHEC : une version minimale illisible (vide, sans chiffre) ne « force » jamais rien.
 */
object ExigenceDeVersion {

    /**
     * -1 si [a] < [b], 0 si égales, +1 si [a] > [b].
     * Composante par composante comme des nombres : « 1.10 » > « 1.9 » (l'alphabet
     * dirait l'inverse). Les composantes manquantes valent 0 ; un non numérique compte 0.
     */
    fun comparer(a: String, b: String): Int {
        val va = composants(a)
        val vb = composants(b)
        val n = maxOf(va.size, vb.size)
        for (i in 0 until n) {
            // A missing component counts as 0, so "1.2" compares equal to "1.2.0".
            val x = va.getOrElse(i) { 0 }
            val y = vb.getOrElse(i) { 0 }
            // The first differing component decides, so comparer("1.10", "1.9") gives +1.
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /**
     * Vrai quand [installee] est STRICTEMENT en dessous de [minimale] — le seul cas
     * où l'app force la mise à jour. Garde d'échec : minimale sans aucun chiffre (vide,
     * absente) → false, jamais de blocage sur une version illisible.
     */
    fun miseAJourRequise(installee: String, minimale: String?): Boolean {
        val min = minimale?.trim().orEmpty()
        // A blank or digit-free minimum never blocks the user.
        if (min.isEmpty() || min.none { it.isDigit() }) return false  // garde d'échec : rien ne force
        // An unreadable installed version never forces an update either, even when the minimum is
        // valid.
        if (installee.none { it.isDigit() }) return false             // idem : ne force jamais
        // The check is strict, so being exactly at the minimum version does not force an update.
        return comparer(installee, min) < 0
    }

    /**
     * "2.x.3" becomes [2, 0, 3], and "" becomes [0].
     */
    private fun composants(v: String): List<Int> =
        v.trim().split('.').map { part ->
            // préfixe numérique de chaque composant (« 5b1 » → 5)
            part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }
}
