// Stand-in for the phone's geocoding service (android.location.Geocoder asks Google's servers,
// which can't be had here): a Robolectric shadow that finds the places of [GeocodeurStandIn.lieux]
// whose name the searched text contains. A test turns it on with @Config(shadows = [GeocodeurStandIn::class]).
package stubs.geocodage

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@Implements(Geocoder::class)
class GeocodeurStandIn {

    companion object {
        /** Known places: lower-case name -> latitude, longitude. */
        val lieux = mapOf(
            "rue oberkampf" to (48.8650 to 2.3780),
            "parc de la tête d'or" to (45.7772 to 4.8558),
            "annecy" to (45.8992 to 6.1294),
        )

        /** The known places whose name [texte] contains, whatever its case. */
        fun trouves(texte: String): Map<String, Pair<Double, Double>> = lieux.filterKeys { texte.lowercase().contains(it) }

        /**
         * Always true here; the real Geocoder.isPresent reports whether the device has a geocoding
         * service.
         */
        @JvmStatic @Implementation
        fun isPresent(): Boolean = true
    }

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int, listener: Geocoder.GeocodeListener) {
        // Answers at once from the fixed list, never calling onError; the real Geocoder asks a
        // backend service.
        listener.onGeocode(trouves(locationName).entries.take(maxResults).map { (nom, ll) ->
            Address(Locale.FRANCE).apply { featureName = nom; latitude = ll.first; longitude = ll.second }
        })
    }
}
