/*
 * Builds a display-ready address from an Android Geocoder Address: street is house number plus
 * street name, city falls back to the sub-admin area, and the parts are joined into one
 * comma-separated line.
 */
package fr.fendaro.togezer.features.location

import android.location.Address

/**
 * Représente une adresse humaine provenant du Geocoder pour une coordonnée GPS.
 */
data class NearestAddress(
    val street: String?,      // "12 Rue de la Paix"
    val city: String?,        // "Montpellier"
    val postalCode: String?,  // "34000"
    val country: String?,     // "France"
    val fullAddress: String   // chaîne propre prête à afficher
) {
    companion object {
        fun fromAndroidAddress(a: Address): NearestAddress {
            // An empty join becomes null, so a missing street is left out of the full address.
            val street = listOfNotNull(a.subThoroughfare, a.thoroughfare)
                .joinToString(" ")
                .ifBlank { null }
            val city = a.locality ?: a.subAdminArea
            val postal = a.postalCode
            val country = a.countryName

            // Postal code and city share one part, e.g. "34000 Montpellier", giving "12 Rue de la
            // Paix, 34000 Montpellier, France".
            val full = listOfNotNull(street, listOfNotNull(postal, city).joinToString(" ").ifBlank { null },
                                     country)
                .joinToString(", ")
                .ifBlank {
                    listOfNotNull(street, postal, city, country).joinToString(", ")
                }

            return NearestAddress(
                street = street,
                city = city,
                postalCode = postal,
                country = country,
                fullAddress = full
            )
        }
    }
}
