/*
 * Immutable step record; lineName, lineColor, from and to may be null, while the other fields are
 * required.
 */
package fr.fendaro.togezer.features.social

data class GMStep(
    val instruction:String,
    val duration:String,
    val mode:String,
    val lineName:String?,
    val lineColor:String?,
    val from:String?,
    val to:String?
)
