/*
 * Holds one fetched pin's document id and fields, flattened for display.
 */
package fr.fendaro.togezer.features.extra

data class ProPinUI(val id: String, val name: String, val category: String, val emoji: String, val lat: Double, val lon: Double, val verified: Boolean)
