package fr.fendaro.togezer.data.booking

/**
 * Modele d'une offre d'hotel.
 */
data class HotelOffer(
    val id: String,
    val name: String,
    val stars: Int,
    val price: Double,
    val currency: String,
    val roomName: String,
    val boardType: String,
    val imageUrl: String?,
    val cancellation: String,
)
