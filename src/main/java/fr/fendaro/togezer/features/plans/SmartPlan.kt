/*
 * Holds a plan as named fields, so a caller can set any subset by name and leave the rest at their
 * defaults.
 */
package fr.fendaro.togezer.features.plans

/**
 * Only guestCount defaults to null. The other text fields default to empty, except template and
 * schemaID, which both default to sortie.
 */
data class SmartPlan(
    val template: String = "sortie",
    val schemaID: String = "sortie",
    val title: String = "",
    val destination: String = "",
    val origin: String = "",
    val location: String = "",
    val dateStart: String = "",
    val dateEnd: String = "",
    val duration: String = "",
    val guestCount: Int? = null,
    val budget: String = "",
    val preferences: String = "",
    val summary: String = "",
    val confidence: Double = 0.0,
    val missingBricks: List<MissingBrick> = emptyList()
)
