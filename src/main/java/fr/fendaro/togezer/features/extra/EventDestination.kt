/*
 * One event stop: name, address, optional coordinates, time as text and an integer order.
 */
package fr.fendaro.togezer.features.extra

data class EventDestination(
    val id: String,
    val name: String,
    val address: String,
    val lat: Double?,
    val lon: Double?,
    val time: String,
    val order: Int
)
