/*
 * One priced travel leg; provider and booking link default to empty.
 */
package fr.fendaro.togezer.features.extra

data class TravelSegment(val type: String, val origin: String, val destination: String,
    val departure: String, val arrival: String, val price: Double,
    val provider: String = "", val bookingUrl: String = "")
