/*
 * An emoji reaction stored as a map. toMap writes createdAt as a Firestore Timestamp, and fromMap
 * converts it back to a Date.
 */
package fr.fendaro.togezer.model.tchatgz

import com.google.firebase.Timestamp
import java.util.Date
import java.util.UUID

/** Réaction emoji d'un utilisateur à un message. */
data class Reaction(
    val id: String = UUID.randomUUID().toString(),
    val emoji: String,
    val userUID: String,
    val createdAt: Date = Date(),
) {
    fun toMap(): Map<String, Any> =
        mapOf("id" to id, "emoji" to emoji, "userUID" to userUID, "createdAt" to Timestamp(createdAt))

    companion object {
        /** Null sans emoji ni userUID ; id et date manquants prennent une valeur neuve. */
        fun fromMap(m: Map<String, Any?>?): Reaction? {
            // Because of the returns inside the arguments, a missing emoji or userUID drops the
            // whole reaction. A missing id or date gets a fresh one on every read, so reading the
            // same map twice gives different ids.
            if (m == null) return null
            return Reaction(
                id = m["id"] as? String ?: UUID.randomUUID().toString(),
                emoji = m["emoji"] as? String ?: return null,
                userUID = m["userUID"] as? String ?: return null,
                createdAt = (m["createdAt"] as? Timestamp)?.toDate() ?: Date(),
            )
        }
    }
}
