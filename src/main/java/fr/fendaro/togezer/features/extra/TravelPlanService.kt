/*
 * Searches rental cars near a point over a date range through TogezerApi and turns each returned
 * result into a car TravelSegment.
 */
package fr.fendaro.togezer.features.extra

import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

object TravelPlanService {
    suspend fun searchCars(lat: Double, lon: Double, pickupDate: String, returnDate: String): List<TravelSegment> {
        val body = JSONObject()
            .put("pickupLatitude", lat).put("pickupLongitude", lon)
            .put("pickupDateTime", pickupDate).put("returnDateTime", returnDate)
            .put("category", "compact")
        // A failed request and a response without a results array both yield an empty list instead
        // of an error.
        val resp = TogezerApi.post("/api/cars/search", body).getOrNull()
            ?: return emptyList()
        val arr = resp.optJSONArray("results") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Company fills the origin slot and category the destination; caller's dates become
            // departure and arrival, missing price 0.0.
            TravelSegment("car", o.optString("company"), o.optString("category"), pickupDate, returnDate,
                o.optDouble("price", 0.0), o.optString("provider"), o.optString("bookingUrl"))
        }
    }
}
