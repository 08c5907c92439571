/*
 * Immutable group record pairing an id, name and emoji with an integer memberCount.
 */
package fr.fendaro.togezer.features.social

data class GroupEntry(
    val id:String,
    val name:String,
    val emoji:String,
    val memberCount:Int
)
