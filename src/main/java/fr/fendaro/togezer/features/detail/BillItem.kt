/*
 * Pairs an id and a name with a Double amount.
 */
package fr.fendaro.togezer.features.detail

data class BillItem(val id: String, val name: String, val amount: Double)
