/*
 * Private record pairing a name, an amount and an optional message.
 */
package fr.fendaro.togezer.features.freemium

private data class ContributionUI(val name: String, val amount: Double, val message: String = "")
