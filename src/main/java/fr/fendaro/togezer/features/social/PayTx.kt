/*
 * Immutable transaction record storing the amount as a Double and the payer only by name.
 */
package fr.fendaro.togezer.features.social

data class PayTx(
    val id: String,
    val description: String,
    val amount: Double,
    val paidByName: String,
    val type: String
)
