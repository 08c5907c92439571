package fr.fendaro.togezer.features.tchatgz

import fr.fendaro.togezer.data.user.ProfilsPublics

/**
 * Cache process-wide uid → nom public.
 */
object NomsDeComptes {
    private val cache = mutableMapOf<String, String>()

    /**
     * Nom public d'un compte, avec cache. Seuls les noms non vides sont mis en
     * cache.
     */
    suspend fun nomDe(uid: String): String {
        // A cached name returns without a profile lookup.
        cache[uid]?.let { return it }
        val nom = ProfilsPublics.nom(uid).orEmpty()
        // Blank names are not cached, so later calls retry the lookup.
        if (nom.isNotBlank()) cache[uid] = nom
        return nom
    }
}
