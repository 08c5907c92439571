/*
 * Immutable value grouping a recurring expense's label, amount, frequency and category.
 */
package fr.fendaro.togezer.features.coloc

data class RecurringExpenseUI(
    val label: String,
    val amount: Double,
    val frequency: String,
    val category: String
)
