/*
 * Groups three string lists that describe one allergy check result.
 */
package fr.fendaro.togezer.features.ai

data class AllergyDetectResult(
    val detectedAllergens: List<String>,
    val warnings: List<String>,
    val safeFor: List<String>,
)
