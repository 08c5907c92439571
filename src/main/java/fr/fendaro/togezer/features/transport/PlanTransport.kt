/*
 * Geocodes the participants' typed addresses, sends the resolved points with the destination to
 * the planning endpoint, and writes the reply into the caller's Compose state holders. Phase goes
 * to "loading", then to "results" on success, or back to "collect" with an error message when
 * fewer than two addresses resolve or the request fails. Nothing here switches threads around the
 * blocking reads.
 */
package fr.fendaro.togezer.features.transport

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.util.EmulateurDebug
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// ── API call ─────────────────────────────────────────────────────────────────

internal suspend fun planTransport(
    destLat: Double, destLng: Double, destName: String,
    phase: MutableState<String>, error: MutableState<String?>,
    origins: MutableState<List<ParticipantOrigin>>,
    resolvedGeo: MutableState<JSONArray>,
    carpools: MutableState<List<JSONObject>>,
    soloRoutes: MutableState<List<JSONObject>>,
    alternatives: MutableState<List<JSONObject>>,
    stats: MutableState<JSONObject?>
) {
    phase.value = "loading"
    error.value = null
    // Geocode participant addresses
    val geocoded = JSONArray()
    for (o in origins.value) {
        // Blank addresses are skipped, and failed or empty lookups are dropped silently, so
        // geocoded need not line up with origins by index.
        if (o.address.isBlank()) continue
        try {
            // Nominatim, or the debug backend's stand-in under /nominatim when one is set.
            val hote = EmulateurDebug.backend?.let { "$it/nominatim" } ?: "https://nominatim.openstreetmap.org"
            val url = URL("$hote/search?q=${URLEncoder.encode(o.address, "UTF-8")}&format=json&limit=1")
            val arr = JSONArray(url.readText())
            if (arr.length() > 0) {
                val obj = arr.getJSONObject(0)
                // The lookup's lon field becomes lng to match the destination's keys. getDouble
                // also parses coordinates sent as numeric strings.
                geocoded.put(JSONObject().put("uid", o.uid).put("name", o.name).put("lat", obj.getDouble("lat")).put("lng", obj.getDouble("lon")))
            }
        } catch (_: Exception) {}
    }

    // Must have at least 2 geocoded origins
    if (geocoded.length() < 2) {
        error.value = "Il faut au moins 2 adresses valides"
        phase.value = "collect"
        return
    }

    // This is set only after at least two points resolve, so a rejected attempt keeps the previous
    // value.
    resolvedGeo.value = geocoded

    val payload = JSONObject()
        .put("destination", JSONObject().put("lat", destLat).put("lng", destLng).put("name", destName))
        .put("participants", geocoded)

    val res = TogezerApi.post("/api/transport/plan", payload)
    // A missing array in the reply becomes an empty list and a missing stats becomes null, rather
    // than failing.
    res.fold(
        onSuccess = { data ->
            val cpArr = data.optJSONArray("carpools") ?: JSONArray()
            carpools.value = (0 until cpArr.length()).map { cpArr.getJSONObject(it) }
            val sArr = data.optJSONArray("soloRoutes") ?: JSONArray()
            soloRoutes.value = (0 until sArr.length()).map { sArr.getJSONObject(it) }
            val aArr = data.optJSONArray("alternatives") ?: JSONArray()
            alternatives.value = (0 until aArr.length()).map { aArr.getJSONObject(it) }
            stats.value = data.optJSONObject("stats")
            phase.value = "results"
        },
        onFailure = { error.value = it.message; phase.value = "collect" }
    )
}
