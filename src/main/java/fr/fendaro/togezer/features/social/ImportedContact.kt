/*
 * Contact record where only name is required; email and phone default to empty strings and
 * selected to true.
 */
package fr.fendaro.togezer.features.social

data class ImportedContact(
    val name:String,
    val email:String = "",
    val phone:String = "",
    val selected:Boolean = true
)
