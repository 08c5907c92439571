package fr.fendaro.togezer.data.booking

import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.data.api.TogezerBackendConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val AWIN_AFFID = "YOUR_AWIN_AFFILIATE_ID"

internal val BACKEND = TogezerBackendConfig.BASE_URL

// En cas d'erreur, une liste vide est renvoyée.
suspend fun searchHotels(
    destination: String,
    checkIn: String,
    checkOut: String,
    guests: Int = 2
): List<HotelOffer> = withContext(Dispatchers.IO) {
    try {
        val url = URL("$BACKEND/api/nuitee/search")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("x-api-key", "YOUR_API_KEY")
        // Without a signed-in user the request goes out with no Authorization header rather than
        // failing locally.
        AuthManager.currentIdToken()?.let { token ->
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        // Must be set before outputStream is used so the connection accepts a request body.
        conn.doOutput = true

        val body = JSONObject().apply {
            put("destination", destination)
            put("checkin", checkIn)
            put("checkout", checkOut)
            put("guests", guests)
        }
        // The body is encoded with the platform default charset and the stream is never closed
        // explicitly.
        conn.outputStream.write(body.toString().toByteArray())

        // Reading inputStream throws on an HTTP error status, so any non-2xx answer lands in the
        // catch and becomes an empty list.
        val response = conn.inputStream.bufferedReader().readText()
        val json = JSONObject(response)
        // A missing "hotels" key yields an empty list instead of an exception.
        val hotelsArray = json.optJSONArray("hotels") ?: JSONArray()

        (0 until hotelsArray.length()).map { i ->
            val h = hotelsArray.getJSONObject(i)
            HotelOffer(
                id = h.optString("hotelId"),
                name = h.optString("name"),
                stars = h.optInt("starRating", 0),
                price = h.optDouble("price", 0.0),
                currency = h.optString("currency", "EUR"),
                roomName = h.optString("roomName", ""),
                boardType = h.optString("boardName", ""),
                imageUrl = h.optString("image", null),
                cancellation = h.optString("cancellation", ""),
            )
        }
    } catch (e: Exception) {
        // Network, HTTP and parse failures all collapse into an empty result, indistinguishable
        // from no hotels found.
        emptyList()
    }
}

// En cas d'erreur, une liste vide est renvoyée.
suspend fun searchFlights(
    from: String,
    to: String,
    departureDate: String,
    passengers: Int = 1,
): List<FlightOffer> = withContext(Dispatchers.IO) {
    try {
        val url = URL("$BACKEND/api/flights/search")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("x-api-key", "YOUR_API_KEY")
        AuthManager.currentIdToken()?.let { token ->
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        conn.doOutput = true

        val body = JSONObject().apply {
            put("from", from)
            put("to", to)
            put("departureDate", departureDate)
            put("passengers", passengers)
        }
        conn.outputStream.write(body.toString().toByteArray())

        val response = conn.inputStream.bufferedReader().readText()
        // The flight endpoint answers with a bare JSON array, unlike the hotel search, which wraps
        // results in a "hotels" object.
        val json = JSONArray(response)

        (0 until json.length()).map { i ->
            val f = json.getJSONObject(i)
            // Only the first segment is read, so a multi-segment itinerary shows the first leg's
            // airline, airports, times and duration; no segments gives empty strings and zero
            // duration.
            val segment = f.optJSONArray("segments")?.optJSONObject(0) ?: JSONObject()
            FlightOffer(
                id = f.optString("id"),
                airline = segment.optString("airline"),
                airlineName = segment.optString("airlineName"),
                flightNumber = segment.optString("flightNumber"),
                departureAirport = segment.optString("departureAirport"),
                arrivalAirport = segment.optString("arrivalAirport"),
                departureTime = segment.optString("departureDateTime"),
                arrivalTime = segment.optString("arrivalDateTime"),
                durationMinutes = segment.optInt("durationMinutes"),
                price = f.optDouble("totalPrice"),
                currency = f.optString("currency", "EUR"),
                cabinClass = f.optString("cabinClass", "economy"),
                baggageIncluded = f.optBoolean("baggageIncluded", false),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}
