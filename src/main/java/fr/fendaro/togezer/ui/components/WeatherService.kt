package fr.fendaro.togezer.ui.components

import fr.fendaro.togezer.data.api.TogezerApi

object WeatherService {

    private var cachedSummary: WeatherSummary? = null
    private var cacheTime: Long = 0
    private const val CACHE_MS = 30 * 60 * 1000L // 30 minutes

    /**
     * Fetch weather from server-side proxy (/api/weather?lat=&lon=)
     */
    suspend fun fetch(lat: Double, lon: Double): WeatherSummary? {
        // Return cache if fresh
        val now = System.currentTimeMillis()
        // A single entry serves any coordinates, so within 30 minutes a call returns the last
        // summary even for another location.
        if (cachedSummary != null && now - cacheTime < CACHE_MS) {
            return cachedSummary
        }

        return try {
            val path = "/api/weather?lat=$lat&lon=$lon"
            // A failed request returns null and leaves the cache untouched; missing fields fall
            // back to code 800 and 15 degrees.
            val json = TogezerApi.get(path).getOrNull() ?: return null
            val code = json.optInt("weatherCode", 800)
            val temp = json.optDouble("temp", 15.0)
            val summary = parseWeatherCode(code, temp)
            cachedSummary = summary
            cacheTime = now
            summary
        } catch (_: Exception) {
            null
        }
    }
}
