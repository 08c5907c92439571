/*
 * Carries one transaction's label, amount, type, payer, optional date and status, which defaults
 * to "approved".
 */
package fr.fendaro.togezer.features.coloc

import com.google.firebase.Timestamp

data class ColocTransactionUI(
    val label: String,
    val amount: Double,
    val type: String,
    val paidBy: String,
    val date: Timestamp? = null,
    val status: String = "approved"
)
