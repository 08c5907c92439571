package fr.fendaro.togezer.ui.components

import fr.fendaro.togezer.data.api.TogezerApi

object WeatherService {

    private val cache = java.util.concurrent.ConcurrentHashMap<Pair<Double, Double>, Pair<WeatherSummary, Long>>()
    private const val CACHE_MS = 30 * 60 * 1000L // 30 minutes

    /**
     * Fetch weather from server-side proxy (/api/weather?lat=&lon=)
     */
    suspend fun fetch(lat: Double, lon: Double): WeatherSummary? {
        // Return cache if fresh
        val now = System.currentTimeMillis()
        // One entry per coordinates: another place gets its own weather.
        cache[lat to lon]?.takeIf { now - it.second < CACHE_MS }?.let { return it.first }

        return try {
            val path = "/api/weather?lat=$lat&lon=$lon"
            // A failed request returns null and leaves the cache untouched; missing fields fall
            // back to code 800 and 15 degrees.
            val json = TogezerApi.get(path).getOrNull() ?: return null
            val code = json.optInt("weatherCode", 800)
            val temp = json.optDouble("temp", 15.0)
            val summary = parseWeatherCode(code, temp)
            cache[lat to lon] = summary to now
            summary
        } catch (_: Exception) {
            null
        }
    }
}
