/*
 * One family member for display, with a role and an age that may be absent and defaults to null.
 */
package fr.fendaro.togezer.features.extra

data class FamilyMemberUI(
    val id: String,
    val name: String,
    val role: FamilyRole,
    val age: Int? = null
)
