/*
 * Turns a loosely typed map, with nested breakdown, personality, memory and serendipity maps, into
 * one flat immutable snapshot, filling every absent or mistyped value with a fixed default. A
 * display label for the state code is then derived on read, so the stored state stays the raw
 * code.
 */
package fr.fendaro.togezer.features.organism

/**
 * Each score field comes from the nested breakdown map, not from the top level.
 */
data class VitalState(
    val vitalScore: Int, val bpm: Int, val state: String, val emoji: String, val color: String,
    val eventScore: Int, val messageScore: Int, val proximityScore: Int,
    val contentScore: Int, val engagementScore: Int, val debtPenalty: Int,
    val personalityLabel: String, val personalityEmoji: String, val personalityDescription: String,
    val favoritePlaces: List<FavoritePlace>, val favoriteDay: String?,
    val healthStatus: String, val fadingCount: Int, val serendipityActive: Boolean,
    val serendipityCount: Int, val serendipitySuggestion: String?,
) {
    companion object {
        /**
         * Generic casts cannot be checked at runtime: only the outer Map or List type is tested,
         * not its key or element types.
         */
        @Suppress("UNCHECKED_CAST")
        fun fromMap(m: Map<String, Any>): VitalState {
            // A missing or non-map section becomes an empty map, so every lookup below falls back
            // to its default instead of failing.
            val breakdown = (m["breakdown"] as? Map<String, Any>) ?: emptyMap()
            val personality = (m["personality"] as? Map<String, Any>) ?: emptyMap()
            val memory = (m["memory"] as? Map<String, Any>) ?: emptyMap()
            val serendipity = (m["serendipity"] as? Map<String, Any>) ?: emptyMap()
            // Any Number is accepted and truncated by toInt, so a bpm of 72.9 gives 72 and a
            // missing bpm gives 50.
            return VitalState(
                vitalScore = (m["vitalScore"] as? Number)?.toInt() ?: 0,
                bpm = (m["bpm"] as? Number)?.toInt() ?: 50,
                state = (m["state"] as? String) ?: "quiet",
                emoji = (m["emoji"] as? String) ?: "😴",
                color = (m["color"] as? String) ?: "#eab308",
                eventScore = (breakdown["eventScore"] as? Number)?.toInt() ?: 0,
                messageScore = (breakdown["messageScore"] as? Number)?.toInt() ?: 0,
                proximityScore = (breakdown["proximityScore"] as? Number)?.toInt() ?: 0,
                contentScore = (breakdown["contentScore"] as? Number)?.toInt() ?: 0,
                engagementScore = (breakdown["engagementScore"] as? Number)?.toInt() ?: 0,
                debtPenalty = (breakdown["debtPenalty"] as? Number)?.toInt() ?: 0,
                personalityLabel = (personality["label"] as? String) ?: "Naissante",
                personalityEmoji = (personality["emoji"] as? String) ?: "🌱",
                personalityDescription = (personality["description"] as? String) ?: "",
                favoritePlaces = ((memory["favoritePlaces"] as? List<Map<String, Any>>) ?: emptyList()).map {
                    // Each place entry defaults independently: an entry with only a count of 3
                    // gives an empty place and type with count 3.
                    FavoritePlace((it["place"] as? String) ?: "", (it["count"] as? Number)?.toInt() ?: 0, (it["type"] as? String) ?: "")
                },
                favoriteDay = (memory["favoriteDay"] as? Map<String, Any>)?.get("day") as? String,
                healthStatus = (m["health"] as? String) ?: "healthy",
                fadingCount = (m["fadingMembers"] as? List<*>)?.size ?: 0,
                serendipityActive = (serendipity["active"] as? Boolean) ?: false,
                serendipityCount = (serendipity["count"] as? Number)?.toInt() ?: 0,
                serendipitySuggestion = serendipity["suggestion"] as? String,
            )
        }
    }

    /**
     * Unknown codes pass through unchanged, so "dormant" displays as "dormant", while the default
     * "quiet" displays as "Au calme".
     */
    val stateLabel: String get() = when (state) { "thriving"->"En feu"; "healthy"->"En forme"; "quiet"->"Au calme"; "hibernating"->"Hibernation"; "fading"->"S'éteint"; else->state }

    /**
     * One entry of memory.favoritePlaces.
     */
    data class FavoritePlace(val place: String, val count: Int, val type: String)
}
