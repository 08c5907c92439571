/*
 * Fetches parking spots within 800 m and shared vehicles within 500 m of a coordinate, running on
 * the IO dispatcher. Both functions build the query URL, set headers through BackendHeaders, read
 * the whole body, map one JSON array to data classes and sort them nearest first. Any failure
 * gives an empty list, so callers cannot tell an error from no results.
 */
package fr.fendaro.togezer.features.detail

import fr.fendaro.togezer.data.api.BackendHeaders
import fr.fendaro.togezer.data.api.TogezerBackendConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetch : parking + mobilité via le backend Togezer.
 */
private val BACKEND = TogezerBackendConfig.BASE_URL

internal suspend fun fetchParking(lat: Double, lon: Double): List<ParkingSpot> = withContext(Dispatchers.IO) {
    try {
        val url = URL("$BACKEND/api/parking?lat=$lat&lon=$lon&radius=800")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            BackendHeaders.poserCleEtAuthorization(this)
        }
        // Reading inputStream sends the request, so headers must be set before this line; a
        // non-2xx status throws here and lands in the catch.
        val text = conn.inputStream.bufferedReader().readText()
        // A missing or non-array "parkings" key returns an empty list, but a body that is not a
        // JSON object throws instead.
        val arr = JSONObject(text).optJSONArray("parkings") ?: return@withContext emptyList()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Absent lat or lon become NaN, and an absent distance becomes 0, so that entry sorts
            // first; capacity and fee stay null when absent.
            ParkingSpot(
                name = o.optString("name", "Parking"),
                latitude = o.optDouble("lat"),
                longitude = o.optDouble("lon"),
                distanceMeters = o.optInt("distanceMeters", 0),
                capacity = if (o.has("capacity")) o.optInt("capacity") else null,
                fee = o.optString("fee", null)
            )
        }.sortedBy { it.distanceMeters }
    } catch (e: Exception) {
        emptyList()
    }
}

internal suspend fun fetchMobility(lat: Double, lon: Double): List<MobilityVehicle> = withContext(Dispatchers.IO) {
    try {
        val url = URL("$BACKEND/api/mobility?lat=$lat&lon=$lon&radius=500")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            BackendHeaders.poserCleEtAuthorization(this)
        }
        val text = conn.inputStream.bufferedReader().readText()
        val arr = JSONObject(text).optJSONArray("vehicles") ?: return@withContext emptyList()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Same mapping as fetchParking: an absent battery stays null, an absent type becomes
            // bike, and an absent operator becomes an empty string.
            MobilityVehicle(
                operator = o.optString("operator", ""),
                type = o.optString("type", "bike"),
                distanceMeters = o.optInt("distanceMeters", 0),
                latitude = o.optDouble("lat"),
                longitude = o.optDouble("lon"),
                batteryPercent = if (o.has("battery")) o.optInt("battery") else null
            )
        }.sortedBy { it.distanceMeters }
    } catch (e: Exception) {
        emptyList()
    }
}
