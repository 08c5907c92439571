/*
 * Fetches a band's vital sheet from the backend and turns the JSON into Firestore-like Kotlin
 * values by recursing through objects and arrays.
 */
package fr.fendaro.togezer.features.organism

import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * La fiche vitale d'une bande calculée par le serveur : les bandes qui vivent dans `groups` n'ont
 * pas de document `bands/{id}/vital/current`. Lève l'erreur de l'appel en cas d'échec.
 */
suspend fun fetchVitalFromBackend(bandId: String): JSONObject =
    TogezerApi.get("/api/bands/$bandId/vital").getOrThrow()

/** La même fiche sous la forme que rend Firestore : entiers en Long, objets en maps, listes en listes. */
suspend fun fetchVitalMap(bandId: String): Map<String, Any> = enMap(fetchVitalJson(bandId))

/**
 * Keys whose value converts to null are dropped, so {"a":1,"b":null} becomes {a=1L}.
 */
private fun enMap(o: JSONObject): Map<String, Any> =
    o.keys().asSequence().mapNotNull { k -> enValeur(o.opt(k))?.let { k to it } }.toMap()

/**
 * Null elements are dropped from arrays, which shifts the later indices: [1,null,2] becomes [1L,
 * 2L]. Int widens to Long, and every other value passes through unchanged.
 */
private fun enValeur(v: Any?): Any? = when (v) {
    null, JSONObject.NULL -> null
    is JSONObject -> enMap(v)
    is JSONArray -> (0 until v.length()).mapNotNull { enValeur(v.opt(it)) }
    is Int -> v.toLong()
    else -> v
}
