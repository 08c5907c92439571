/*
 * Immutable plan record: best is nullable, and equality compares every field, including both
 * option fields.
 */
package fr.fendaro.togezer.features.social

data class GMPlan(
    val uid:String,
    val name:String,
    val distance:Int,
    val modes:List<String>,
    val best: GMOption?,
    val alternatives:List<GMOption>
)
