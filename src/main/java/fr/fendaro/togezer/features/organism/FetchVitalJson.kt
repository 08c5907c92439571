/*
 * Suspending entry point that delegates directly to fetchVitalFromBackend for the given bandId.
 */
package fr.fendaro.togezer.features.organism

import org.json.JSONObject

suspend fun fetchVitalJson(bandId: String): JSONObject =
    fetchVitalFromBackend(bandId)
