/*
 * A contact offered for import; selected is a var that starts false and takes part in equals and
 * hashCode, so toggling it changes equality.
 */
package fr.fendaro.togezer.features.extra

data class ImportableContact(
    val name: String,
    val phone: String,
    val email: String = "",
    var selected: Boolean = false
)
