/*
 * Holds an integer limit and the period, as text, it covers.
 */
package fr.fendaro.togezer.features.freemium

data class Plafond(val limite: Int, val periode: String)
