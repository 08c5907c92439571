package fr.fendaro.togezer.features.extra2

// Seating plan table with its seat count and guest names.
data class PlanTableAndroid(
    val id: String,
    val name: String,
    val seats: Int,
    val guests: List<String>,
)
