/*
 * Holds one community's settings and builds them from a raw Firestore field map, using defaults
 * for missing or mistyped fields.
 */
package fr.fendaro.togezer.features.community

/** Une communauté (BDE, asso, entreprise...) : son nom, son accent, son vocabulaire et ses fonctions. */
data class CommunityData(
    val id: String,
    val name: String,
    val type: String,
    val accentColor: String,
    val vocabulary: Map<String, String>,
    val features: Map<String, Boolean>,
    val memberCount: Int,
) {
    /**
     * Map entries whose key is not a String, or whose value has the wrong type, are dropped
     * instead of failing the whole parse. memberCount accepts any Number and truncates it, so 12L
     * gives 12 and 3.9 gives 3.
     */
    companion object {
        /** Depuis le document Firestore `communities/{id}` ; mêmes valeurs par défaut que l'adhésion. */
        fun from(id: String, data: Map<String, Any?>): CommunityData = CommunityData(
            id = id,
            name = data["name"] as? String ?: "",
            type = data["type"] as? String ?: "bde",
            accentColor = data["accentColor"] as? String ?: "#3AF4B0",
            vocabulary = (data["vocabulary"] as? Map<*, *>).orEmpty()
                .mapNotNull { (k, v) -> (k as? String)?.let { key -> (v as? String)?.let { key to it } } }.toMap(),
            features = (data["features"] as? Map<*, *>).orEmpty()
                .mapNotNull { (k, v) -> (k as? String)?.let { key -> (v as? Boolean)?.let { key to it } } }.toMap(),
            memberCount = (data["memberCount"] as? Number)?.toInt() ?: 0,
        )
    }
}
