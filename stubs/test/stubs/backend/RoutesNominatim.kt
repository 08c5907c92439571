// Stand-in for the Nominatim geocoding server that "On y va" (planTransport) asks, reached under
// /nominatim of this server when the debug backend is set: GET /search answers the places of the
// phone geocoder's stand-in (stubs.geocodage.GeocodeurStandIn.lieux) whose name the query contains.
package stubs.backend

import org.json.JSONArray
import stubs.geocodage.GeocodeurStandIn

object RoutesNominatim {

    fun declarer(s: BackendStub) = with(s) {
        route("GET", "/nominatim/search", publique = true, sansCle = true) {
            val trouves = GeocodeurStandIn.trouves(q("q").orEmpty()).entries.take(q("limit")?.toIntOrNull() ?: 10)
            // Results carry only display_name, lat and lon; real Nominatim search results have
            // more fields.
            Rep(200, JSONArray(trouves.map { (nom, ll) -> obj("display_name" to nom, "lat" to ll.first.toString(), "lon" to ll.second.toString()) }).toString())
        }
    }
}
