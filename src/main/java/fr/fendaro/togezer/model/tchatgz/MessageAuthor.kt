package fr.fendaro.togezer.model.tchatgz

/**
 * Auteur d'un message dans le TchatGZ.
 *
 * Format (carte plate) :
 *   ["type": "human" | "tgzAI" | "system"]
 *   ["uid":  String]              // uniquement si type == "human"
 */
sealed class MessageAuthor {
    data class Human(val uid: String) : MessageAuthor()
    object TgzAi : MessageAuthor()
    object System : MessageAuthor()

    fun toMap(): Map<String, Any> = when (this) {
        is Human -> mapOf("type" to "human", "uid" to uid)
        is TgzAi -> mapOf("type" to "tgzAI")
        is System -> mapOf("type" to "system")
    }

    companion object {
        fun fromMap(m: Map<String, Any?>?): MessageAuthor? {
            if (m == null) return null
            // The tags are matched case-sensitively and must equal those written by toMap.
            return when (m["type"] as? String) {
                "human" -> Human(m["uid"] as? String ?: return null)
                "tgzAI" -> TgzAi
                "system" -> System
                else -> null
            }
        }
    }
}
