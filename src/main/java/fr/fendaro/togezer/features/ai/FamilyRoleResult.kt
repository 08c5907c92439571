/*
 * Carries a role name with a numeric confidence and a text reason.
 */
package fr.fendaro.togezer.features.ai

data class FamilyRoleResult(val role: String, val confidence: Double, val reason: String)
