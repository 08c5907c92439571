/*
 * Process-wide badge cache keyed by uid, held in a concurrent map. poser and oublier edit it
 * directly, and charger fills missing uids in bulk.
 */
package fr.fendaro.togezer.data.trouvable

import fr.fendaro.togezer.data.user.ProfilsPublics
import java.util.concurrent.ConcurrentHashMap

object MacaronsRepository {

    private val cache = ConcurrentHashMap<String, Macarons>()

    fun enCache(uid: String): Macarons? = cache[uid]

    fun poser(uid: String, macarons: Macarons) {
        cache[uid] = macarons
    }

    suspend fun charger(uids: Collection<String>): Map<String, Macarons> {
        // Blank uids are dropped and duplicates collapsed.
        val demandes = uids.filter { it.isNotBlank() }.distinct()
        val manquants = demandes.filter { !cache.containsKey(it) }
        if (manquants.isNotEmpty()) {
            ProfilsPublics.charger(manquants)
            // Tout ce qu'on demande est désormais connu : un uid non retourné n'a pas de macarons.
            manquants.forEach { cache.putIfAbsent(it, Macarons.AUCUN) }
        }
        // mapNotNull skips uids removed by oublier meanwhile.
        return demandes.mapNotNull { uid -> cache[uid]?.let { uid to it } }.toMap()
    }

    fun oublier(uid: String) {
        cache.remove(uid)
    }
}
