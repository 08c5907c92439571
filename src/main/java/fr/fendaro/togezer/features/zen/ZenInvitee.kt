/*
 * One invitee: the uid may be null, and included is mutable, starting true.
 */
package fr.fendaro.togezer.features.zen

data class ZenInvitee(
    val name: String,
    val uid: String?,
    var included: Boolean = true
)
