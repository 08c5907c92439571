package fr.fendaro.togezer.features.profile

import fr.fendaro.togezer.data.api.TogezerApi

/**
 * Service de chargement des badges d'un utilisateur.
 * Source : backend → GET /api/badges/{uid}
 * Tout échec backend retourne silencieusement une liste vide (non bloquant UI).
 */
object BadgeService {

    suspend fun loadBadges(uid: String): List<UserBadge> {
        return try {
            // A failed request or a missing "badges" array both yield an empty list, so the caller
            // cannot tell an error from a user with no badges.
            val json = TogezerApi.get("/api/badges/$uid").getOrNull() ?: return emptyList()
            val array = json.optJSONArray("badges") ?: return emptyList()
            // The server lists every badge with its "unlocked" flag (see BadgesScreen): the user's
            // badges are the unlocked ones.
            (0 until array.length()).filter { array.getJSONObject(it).optBoolean("unlocked", true) }.map { i ->
                val o = array.getJSONObject(i)
                UserBadge(
                    id          = o.optString("id"),
                    name        = o.optString("name"),
                    emoji       = o.optString("emoji", "🏅"),
                    awardedAt   = o.optLong("awardedAt", 0L),
                    inviteCount = o.optInt("threshold", 5)
                )
            }
        } catch (e: Exception) {
            // Any exception, including a malformed badge entry, drops the whole list rather than
            // skipping that entry.
            emptyList()
        }
    }
}
