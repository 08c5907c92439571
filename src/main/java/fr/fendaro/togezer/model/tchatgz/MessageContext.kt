/*
 * Identifies the conversation a message belongs to and converts it to and from two forms: a flat
 * map stored with the message, and a "type:id" key string. Both readers go through construire, so
 * an unknown type or a blank identifier becomes None instead of failing. The conversationBande,
 * conversationEvenement and conversationGroupe factories instead throw on a blank identifier. None
 * is the neutral anchor: its key is "none" and its map carries only the type.
 */
package fr.fendaro.togezer.model.tchatgz

/**
 * Conversation à laquelle un message appartient : un DM, une bande, un événement,
 * une conversation de groupe, ou aucune (ancre neutre).
 *
 * Format (carte plate, comme `contextRefJSON`) :
 *   ["type": "dm" | "band" | "event" | "group" | "none"]
 *   ["otherUID": String]   // dm
 *   ["id": String]         // band, event, group
 */
sealed class MessageContext {
    data class Dm(val otherUID: String) : MessageContext()
    data class Band(val id: String) : MessageContext()
    data class Event(val id: String) : MessageContext()
    data class Group(val id: String) : MessageContext()
    object None : MessageContext()

    /** Clé unique de la conversation, ex. `band:{id}` ; lue en retour par [depuisCle]. */
    val uniqueKey: String
        get() = when (this) {
            is Dm -> "dm:$otherUID"
            is Band -> "band:$id"
            is Event -> "event:$id"
            is Group -> "group:$id"
            None -> "none"
        }

    /**
     * The keys match the format in the class comment, and fromMap reads them back.
     */
    fun toMap(): Map<String, Any> = when (this) {
        is Dm -> mapOf("type" to "dm", "otherUID" to otherUID)
        is Band -> mapOf("type" to "band", "id" to id)
        is Event -> mapOf("type" to "event", "id" to id)
        is Group -> mapOf("type" to "group", "id" to id)
        None -> mapOf("type" to "none")
    }

    companion object {
        /** Null si la carte est absente ; None si son type est inconnu ou son identifiant manque. */
        fun fromMap(m: Map<String, Any?>?): MessageContext? {
            if (m == null) return null
            // A missing or non-string type gives None, not null; null is kept for a missing map.
            val type = m["type"] as? String ?: return None
            // A direct message reads otherUID and every other type reads id; a value that is not a
            // string becomes null and therefore None.
            val cle = if (type == "dm") m["otherUID"] else m["id"]
            return construire(type, cle as? String)
        }

        /** Relit une [uniqueKey] ; null si la clé est absente. */
        fun depuisCle(cle: String?): MessageContext? {
            if (cle == null) return null
            // Splits at the first colon. For example, "band:abc" gives Band("abc") and "dm:a:b"
            // gives Dm("a:b"). "none" has no colon, so its identifier is "" and it comes back as
            // None.
            return construire(cle.substringBefore(':'), cle.substringAfter(':', ""))
        }

        private fun construire(type: String, id: String?): MessageContext {
            // A blank identifier wins over the type, so "band:" gives None rather than Band("").
            if (id.isNullOrBlank()) return None
            return when (type) {
                "dm" -> Dm(id)
                "band" -> Band(id)
                "event" -> Event(id)
                "group" -> Group(id)
                else -> None
            }
        }

        /** Conversation d'une bande ; jette [ConversationSansIdentifiant] si l'identifiant est vide. */
        fun conversationBande(id: String): MessageContext =
            Band(id.ifBlank { throw ConversationSansIdentifiant("bande") })

        /** Conversation d'un événement ; jette [ConversationSansIdentifiant] si l'identifiant est vide. */
        fun conversationEvenement(id: String): MessageContext =
            Event(id.ifBlank { throw ConversationSansIdentifiant("evenement") })

        /** Conversation de groupe ; jette [ConversationSansIdentifiant] si l'identifiant est vide. */
        fun conversationGroupe(id: String): MessageContext =
            Group(id.ifBlank { throw ConversationSansIdentifiant("groupe") })
    }
}
