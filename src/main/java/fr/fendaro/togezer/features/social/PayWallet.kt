/*
 * Immutable wallet snapshot holding balance, monthly contribution, PayMember list and PayTx list.
 */
package fr.fendaro.togezer.features.social

data class PayWallet(
    val id: String,
    val bandName: String,
    val balance: Double,
    val monthlyContribution: Double,
    val members: List<PayMember>,
    val transactions: List<PayTx>
)
