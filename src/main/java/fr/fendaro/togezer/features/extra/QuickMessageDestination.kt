/*
 * Models a quick-message target as either a contact uid or a group id, with displayName and icon
 * derived from whichever case it is.
 */
package fr.fendaro.togezer.features.extra

sealed class QuickMessageDestination {
    data class Contact(val uid: String, val name: String) : QuickMessageDestination()
    data class Band(val groupId: String, val name: String) : QuickMessageDestination()

    val displayName: String get() = when (this) {
        is Contact -> name
        is Band -> name
    }

    val icon: String get() = when (this) {
        is Contact -> "👤"
        is Band -> "👥"
    }
}
