package fr.fendaro.togezer.data.trouvable

import org.json.JSONArray

/**
 * Null array gives an empty list; null, missing and blank entries are skipped.
 */
internal fun JSONArray?.chaines(): List<String> {
    if (this == null) return emptyList()
    val resultat = mutableListOf<String>()
    for (indice in 0 until length()) {
        optString(indice, null)?.takeIf { it.isNotBlank() }?.let(resultat::add)
    }
    return resultat
}
