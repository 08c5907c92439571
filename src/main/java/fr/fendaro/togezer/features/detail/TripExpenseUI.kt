/*
 * An expense row for display: label, amount, payer and an optional category.
 */
package fr.fendaro.togezer.features.detail

data class TripExpenseUI(
    val label: String,
    val amount: Double,
    val paidBy: String,
    val category: String = "",
)
