/*
 * Fetches a route between two coordinates from the Google Directions web service and turns the
 * first route's first leg into a RouteResult. calculateRoute maps the TransportMode to a travel
 * mode and builds the GET URL. It then reads and checks the JSON response on the IO dispatcher and
 * hands the first route to parseFirstRoute, which strips HTML from each step's instructions. Each
 * check it makes, and any exception inside the request, ends as a null result rather than a thrown
 * error. decodePolyline stands apart and turns an encoded polyline string into latitude/longitude
 * pairs.
 */
package fr.fendaro.togezer.features.guidance

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * DirectionsService — appel Google Directions API (GET, cle passee en parametre de requete).
 */
object DirectionsService {

    private const val TAG = "DirectionsService"

    /**
     * Runs on Dispatchers.IO, so a caller on the main thread can await it.
     * EventGuidanceLauncher.launchAsync treats a null result as a failed route and reports an
     * error.
     */
    suspend fun calculateRoute(
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
        mode: TransportMode,
        languageCode: String = "fr"
    ): RouteResult? = withContext(Dispatchers.IO) {
        // Used as an expression, this when must cover every TransportMode, so a new mode needs a
        // mapping here. Vtc shares driving and Scooter shares bicycling, so Scooter requests
        // mode=bicycling.
        val travelMode = when (mode) {
            TransportMode.Automobile, TransportMode.Vtc -> "driving"
            TransportMode.Walking         -> "walking"
            TransportMode.Cycling, TransportMode.Scooter -> "bicycling"
            TransportMode.Transit         -> "transit"
        }

        val apiKey = MAPS_API_KEY
        if (apiKey.isBlank()) {
            Log.e(TAG, "🟥 MAPS_API_KEY manquante dans BuildConfig")
            return@withContext null
        }

        val urlString = buildString {
            append(BASE_URL)
            append("?origin=").append(originLat).append(",").append(originLng)
            append("&destination=").append(destLat).append(",").append(destLng)
            append("&mode=").append(travelMode)
            append("&language=").append(languageCode)
            append("&key=").append(apiKey)
        }

        try {
            val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }

            // Any code outside 200..299 gives null before the body is read.
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "🟥 HTTP ${conn.responseCode} pour Directions API")
                return@withContext null
            }

            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)

            // optString gives an empty string when status is absent, so a missing status fails
            // like any value other than OK.
            val status = json.optString("status")
            if (status != "OK") {
                Log.w(TAG, "🟥 Directions status : $status (${json.optString("error_message")})")
                return@withContext null
            }

            val routes = json.optJSONArray("routes") ?: return@withContext null
            if (routes.length() == 0) {
                Log.w(TAG, "🟥 Aucune route trouvee")
                return@withContext null
            }

            // Only the first route is parsed.
            val route = routes.getJSONObject(0)
            return@withContext parseFirstRoute(route, mode)

        } catch (e: Exception) {
            // Catching Exception covers network, timeout and JSON parsing errors alike, so they
            // all end as a null route.
            Log.e(TAG, "🟥 calculateRoute exception : ${e.message}", e)
            return@withContext null
        }
    }

    /**
     * Returns null when legs is absent or empty, or when the first leg has no steps array. Missing
     * distance or duration objects default to 0 instead, and an empty steps array gives a result
     * with no steps.
     */
    private fun parseFirstRoute(route: JSONObject, mode: TransportMode): RouteResult? {
        // legs[] : seule la premiere est utilisee
        val legs = route.optJSONArray("legs") ?: return null
        if (legs.length() == 0) return null

        val firstLeg = legs.getJSONObject(0)
        val totalDistance = firstLeg.optJSONObject("distance")?.optDouble("value", 0.0) ?: 0.0
        val totalDuration = firstLeg.optJSONObject("duration")?.optInt("value", 0) ?: 0

        // Steps manoeuvres dans leg.steps[]
        val stepsArray = firstLeg.optJSONArray("steps") ?: return null
        // Each step's index is its position in steps[], starting at 0. endLatitude and
        // endLongitude are null only when end_location is absent, because optDouble without a
        // default yields NaN for a missing key.
        val steps = (0 until stepsArray.length()).map { i ->
            val step = stepsArray.getJSONObject(i)
            // html_instructions : strip HTML tags
            val raw = step.optString("html_instructions", "")
            val instruction = stripHtml(raw)
            RouteStep(
                index = i,
                instructions = instruction,
                distance = step.optJSONObject("distance")?.optDouble("value", 0.0) ?: 0.0,
                endLatitude = step.optJSONObject("end_location")?.optDouble("lat"),
                endLongitude = step.optJSONObject("end_location")?.optDouble("lng")
            )
        }

        // Polyline : overview_polyline.points, ignoree si vide
        val polyline = route.optJSONObject("overview_polyline")?.optString("points")
            ?.takeIf { it.isNotBlank() }

        return RouteResult(
            mode = mode,
            steps = steps,
            totalDistanceMeters = totalDistance,
            totalTimeSeconds = totalDuration,
            encodedPolyline = polyline
        )
    }

    /**
     * <br> becomes a space so words on either side stay separate. Only &nbsp; and &amp; are
     * decoded. &amp; is decoded last, so "&amp;nbsp;" ends as "&nbsp;" and not a space.
     */
    private fun stripHtml(html: String): String = html
        .replace(Regex("<br\\s*/?>"), " ")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .trim()

    /** Decode une polyline encodee Google en paires (lat, lng). */
    fun decodePolyline(encoded: String): List<Pair<Double, Double>> {
        val result = mutableListOf<Pair<Double, Double>>()
        var index = 0
        var lat = 0
        var lng = 0

        // Each pass decodes one latitude delta, then one longitude delta, and emits one point. The
        // deltas accumulate in lat and lng, so every point is relative to the one before.
        while (index < encoded.length) {
            var shift = 0
            var b: Int

            shift = 0; var resultBits = 0
            do {
                // Each character minus 63 carries 5 data bits in its low bits and a continuation
                // flag in 0x20. Chunks are packed lowest first, each one 5 bits further left.
                b = encoded[index++].code - 63
                resultBits = resultBits or ((b and 0x1F) shl shift)
                shift += 5
            } while (b >= 0x20 && index < encoded.length)
            // The lowest bit is the sign: odd values are inverted, then shifted. For example, 3
            // gives inv(3) shr 1 = -2, while 4 gives 2.
            lat += if (resultBits and 1 != 0) resultBits.inv().shr(1) else resultBits shr 1

            shift = 0; resultBits = 0
            // La longitude peut manquer en fin de chaine : elle vaut alors 0
            while (index < encoded.length) {
                b = encoded[index++].code - 63
                resultBits = resultBits or ((b and 0x1F) shl shift)
                shift += 5
                if (b < 0x20) break
            }
            lng += if (resultBits and 1 != 0) resultBits.inv().shr(1) else resultBits shr 1

            // Values are in units of 1e-5 degree, so an accumulated lat of 4885000 becomes 48.85.
            result.add(lat / 1e5 to lng / 1e5)
        }
        return result
    }

    private const val BASE_URL = "https://maps.googleapis.com/maps/api/directions/json"
    /**
     * The same 15,000 ms applies separately to connecting and to reading.
     */
    private const val TIMEOUT_MS = 15_000
    private const val MAPS_API_KEY = "YOUR_MAPS_API_KEY"
}
