/*
 * Tracks a set of ids between calls and reports the ones that are new since the previous call.
 */
package fr.fendaro.togezer.data.trouvable

class FichesApparues {

    private var connues: Set<String>? = null

    @Synchronized
    fun apparues(ids: Set<String>): Set<String> {
        val precedentes = connues
        connues = ids
        // The first call, or the first after reinitialiser, only records a baseline.
        if (precedentes == null) return emptySet()
        return ids - precedentes
    }

    @Synchronized
    fun reinitialiser() {
        connues = null
    }
}
