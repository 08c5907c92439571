/*
 * Holds one flight offer as read-only values: carrier, route, times, duration, price with
 * currency, cabin, and whether baggage is included.
 */
package fr.fendaro.togezer.data.booking

/**
 * Equality compares every field, so two offers with the same id but different prices are not
 * equal.
 */
data class FlightOffer(
    val id: String,
    val airline: String,
    val airlineName: String,
    val flightNumber: String,
    val departureAirport: String,
    val arrivalAirport: String,
    val departureTime: String,
    val arrivalTime: String,
    val durationMinutes: Int,
    val price: Double,
    val currency: String,
    val cabinClass: String,
    val baggageIncluded: Boolean,
)
