package fr.fendaro.togezer.features.gamification

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Modèle representant les infos badge Togezer Creator d'un utilisateur.
 */
data class CreatorBadgeInfo(
    val isCreator: Boolean,
    val creatorSince: Date? = null,
) {
    companion object {
        /**
         * Construit un CreatorBadgeInfo depuis les donnees utilisateur.
         * Attend une Map contenant le champ "badges" avec "togezerCreator" et "creatorSince".
         */
        fun fromUserData(userData: Map<String, Any?>): CreatorBadgeInfo {
            // A missing or non-map "badges" field becomes an empty map, so every lookup below
            // falls back to its default.
            val badges = userData["badges"] as? Map<*, *> ?: emptyMap<Any, Any>()
            // Only a real Boolean true marks a creator; a missing key or any other type means
            // false.
            val isCreator = badges["togezerCreator"] as? Boolean ?: false

            val sinceString = badges["creatorSince"] as? String ?: ""
            val creatorSince = try {
                if (sinceString.isNotEmpty()) {
                    // Expects ISO-8601 with an offset (XXX accepts "Z" or "+01:00"). Locale.US
                    // keeps parsing independent of the device locale.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                    sdf.parse(sinceString)
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }

            return CreatorBadgeInfo(isCreator = isCreator, creatorSince = creatorSince)
        }
    }
}
