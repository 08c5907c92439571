package fr.fendaro.togezer.features.plans

/**
 * A brick flagged as missing from a plan, with its priority, an optional
 * suggestion and an icon name.
 */
data class MissingBrick(
    val brick: String,
    val label: String,
    val priority: String = "medium",
    val suggestion: String? = null,
    val icon: String = "star.fill",
)
