/*
 * One record of an event, its payer, and a total stored as whole cents.
 */
package fr.fendaro.togezer.features.plans

data class SplitRecord(
    val id: String,
    val eventTitle: String,
    val eventDate: String,
    val payerName: String,
    val totalCents: Int
)
