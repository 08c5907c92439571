/*
 * Describes one menu item by name, price, allergen names and a safe flag.
 */
package fr.fendaro.togezer.features.ai

data class ScannedMenuItem(val name: String, val price: Double, val allergens: List<String>, val safe: Boolean)
