/*
 * Immutable member record with uid, name, total paid and up-to-date flag.
 */
package fr.fendaro.togezer.features.social

data class PayMember(
    val uid: String,
    val name: String,
    val totalPaid: Double,
    val isUpToDate: Boolean
)
