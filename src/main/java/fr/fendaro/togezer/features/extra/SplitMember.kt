/*
 * Member record with uid and name; its mutable included flag defaults to true.
 */
package fr.fendaro.togezer.features.extra

data class SplitMember(val uid: String, val name: String, var included: Boolean = true)
