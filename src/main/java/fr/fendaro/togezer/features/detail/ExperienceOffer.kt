/*
 * Holds one bookable experience as a data class, so equals and copy compare and copy every field.
 * The price is paired with a currency code that defaults to EUR, and rating defaults to 0.0.
 */
package fr.fendaro.togezer.features.detail

public data class ExperienceOffer(
    public val id: String,
    public val title: String,
    public val description: String,
    public val price: Double,
    public val currency: String = "EUR",
    public val imageUrl: String? = null,
    public val bookingUrl: String,
    public val provider: String,
    public val rating: Double = 0.0,
    public val city: String = ""
)
