package fr.fendaro.togezer.features.experiences

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import java.net.URLEncoder

/**
 * Soirées Shotgun du genre et de la ville cherchés, par le relais du backend (à côté de celui
 * d'Eventbrite), avec la clé et la session. Un échec rend le texte à afficher : compte requis (401),
 * trop de recherches (429), échec sinon.
 */
suspend fun searchShotgun(query: String, city: String): Result<List<ShotgunEvent>> {
    val q = URLEncoder.encode(query.ifBlank { "events" }, "UTF-8")
    val c = URLEncoder.encode(city.ifBlank { "lyon" }, "UTF-8")
    return TogezerApi.get("/api/shotgun/search?q=$q&city=$c").map { r ->
        val arr = r.optJSONArray("events")
        (0 until (arr?.length() ?: 0)).map { i ->
            val e = arr!!.getJSONObject(i)
            val artistes = e.optJSONArray("artists")
            ShotgunEvent(
                id = e.optInt("id"), name = e.optString("name"), description = e.optString("description"),
                typeOfPlace = e.optString("typeOfPlace"), startTime = e.optString("startTime").ifBlank { null },
                url = e.optString("url").ifBlank { null }, coverUrl = e.optString("coverUrl").ifBlank { null },
                area = e.optString("area"), venueName = e.optString("venueName"),
                minPrice = if (e.has("minPrice")) e.optDouble("minPrice") else null, currency = e.optString("currency", "EUR"),
                organizerName = e.optString("organizerName"),
                artists = (0 until (artistes?.length() ?: 0)).map { j ->
                    artistes!!.getJSONObject(j).let { a -> a.optString("name") to a.optString("url").ifBlank { null } }
                },
                tags = e.optJSONArray("tags")?.let { t -> (0 until t.length()).map { t.optString(it) } }.orEmpty(),
            )
        }
    }
}

/** The string id of a failed Shotgun search. */
internal fun shotgunEchec(e: Throwable?): Int = when ((e as? ApiException)?.code) {
    401 -> R.string.shotgun_compte_requis
    429 -> R.string.shotgun_trop_de_recherches
    else -> R.string.shotgun_echec
}
