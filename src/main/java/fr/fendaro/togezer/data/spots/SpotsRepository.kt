package fr.fendaro.togezer.data.spots

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Filter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Les lieux de la carte.
 *
 * Deux sources :
 *   • les lieux que tu as ajoutés toi-même (cache local, par utilisateur) ;
 *   • ceux qui sont partagés dans Firestore et visibles pour toi.
 *
 * Le cache local est un SharedPreferences.
 */
class SpotsRepository(private val context: Context) {

    private val db = FirebaseFirestore.getInstance()
    private val prefs = context.getSharedPreferences("togezer", Context.MODE_PRIVATE)

    companion object {
        // Le scope des tâches qui survivent à leur écran : le géocodage
        // dure son temps, l'écran n'a pas à l'attendre pour se fermer.
        private val portee = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    fun loadLocalPlaces(): List<SavedPlace> {
        // The cache key is per user, and a signed-out user shares the "guest" key. Switching
        // account therefore shows a different list, and saving writes under whichever user is
        // current at that moment.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: "guest"
        val key = "togezer.places.$uid"
        val json = prefs.getString(key, null) ?: return emptyList()

        return try {
            val array = JSONArray(json)
            val places = mutableListOf<SavedPlace>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                places.add(
                    SavedPlace(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        category = PlaceCategory.fromString(obj.optString("category")),
                        latitude = obj.optDouble("latitude"),
                        longitude = obj.optDouble("longitude"),
                        address = obj.optString("address"),
                        note = obj.optString("note"),
                        rating = if (obj.has("rating")) obj.optInt("rating") else null,
                        visibility = obj.optString("visibility", "private")
                    )
                )
            }
            places
        } catch (e: Exception) {
            Log.e("SpotsRepo", "🟥 Parse local places: ${e.message}")
            emptyList()
        }
    }

    fun saveLocalPlaces(places: List<SavedPlace>) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: "guest"
        val key = "togezer.places.$uid"
        val array = JSONArray()
        for (place in places) {
            val obj = JSONObject().apply {
                put("id", place.id)
                put("name", place.name)
                // The category is stored by its label and read back through
                // PlaceCategory.fromString. The two must keep agreeing, or places change category
                // after a reload.
                put("category", place.category.label)
                put("latitude", place.latitude)
                put("longitude", place.longitude)
                put("address", place.address)
                put("note", place.note)
                place.rating?.let { put("rating", it) }
                put("visibility", place.visibility)
            }
            array.put(obj)
        }
        prefs.edit().putString(key, array.toString()).apply()
        Log.d("SpotsRepo", "💾 ${places.size} lieux sauvegardés")
    }

    /**
     * Ajoute un lieu au cache local, sauf si un lieu de même signature
     * y est déjà.
     */
    fun ajouterLieu(place: SavedPlace) {
        val existants = loadLocalPlaces()
        // Duplicates are detected by signature of name and coordinates, not by id. A re-added
        // place with a new id but the same signature is still refused.
        val nouvelle = PropositionLieu.signature(place.name, place.latitude, place.longitude)
        val dejaLa = existants.any {
            PropositionLieu.signature(it.name, it.latitude, it.longitude) == nouvelle
        }
        if (dejaLa) {
            Log.d("SpotsRepo", "🟫 « ${place.name} » y est deja — rien a ajouter")
            return
        }
        // The address lookup starts only after the place is saved, so the background write can
        // find it by id.
        saveLocalPlaces(existants + place)
        Log.d("SpotsRepo", "🟩 « ${place.name} » ajouté aux lieux")

        // Adresse manquante : on la cherche en fond, et on l'enregistre
        // quand elle arrive.
        if (AdresseLieu.aBesoinDUneAdresse(place.address, place.latitude, place.longitude)) {
            completerAdresseEnFond(place.id, place.latitude, place.longitude)
        }
    }

    /** Va chercher l'adresse d'un lieu, et l'enregistre quand elle vient. */
    private fun completerAdresseEnFond(id: String, latitude: Double, longitude: Double) {
        val appContext = context.applicationContext
        portee.launch {
            val trouvee = GeocodageInverse.adresse(appContext, latitude, longitude) ?: return@launch
            // On RELIT avant d'écrire : l'utilisateur a pu retirer ce lieu entre-temps.
            val courant = SpotsRepository(appContext)
            val mis = courant.loadLocalPlaces().map {
                // If the place was removed in the meantime, no id matches and the list is saved
                // unchanged, so a late address never brings a removed place back.
                if (it.id == id) it.copy(address = trouvee) else it
            }
            courant.saveLocalPlaces(mis)
            Log.d("SpotsRepo", "🟩 le lieu ${id.take(8)} a gagné son adresse")
        }
    }

    /** Les signatures des lieux écartés, qu'on ne propose plus. */
    fun lieuxEcartes(): Set<String> =
        prefs.getStringSet("togezer.lieux.proposition.ecartes", emptySet()) ?: emptySet()

    fun ecarterLieu(nom: String, latitude: Double, longitude: Double) {
        val signature = PropositionLieu.signature(nom, latitude, longitude)
        prefs.edit()
            .putStringSet("togezer.lieux.proposition.ecartes", lieuxEcartes() + signature)
            .apply()
        Log.d("SpotsRepo", "🟫 « $nom » écarté — on ne le propose plus")
    }

    /**
     * Complète les adresses des lieux qui en ont besoin.
     * Retourne le nombre de lieux complétés.
     */
    suspend fun completerAdresses(): Int {
        val spots = loadLocalPlaces()
        val aTraiter = spots
            .filter { AdresseLieu.aBesoinDUneAdresse(it.address, it.latitude, it.longitude) }
            .map { Triple(it.id, it.latitude, it.longitude) }
        if (aTraiter.isEmpty()) return 0

        val trouvees = mutableMapOf<String, String>()
        // The callback only collects results, and the cache is written once after all lookups, not
        // once per place.
        val nombre = GeocodageInverse.completer(context, aTraiter) { id, adresse ->
            trouvees[id] = adresse
        }
        // When nothing was found, nothing is written. That avoids a needless rewrite of the whole
        // cache.
        if (nombre > 0) {
            // On relit ce qui est stocké (un lieu ajouté depuis le début de la
            // boucle ne doit pas être écrasé) puis on applique les adresses trouvées.
            val mis = loadLocalPlaces().map { spot ->
                trouvees[spot.id]?.let { spot.copy(address = it) } ?: spot
            }
            saveLocalPlaces(mis)
        }
        return nombre
    }

    fun sharedPlacesFlow(): Flow<List<SharedPlace>> = callbackFlow {
        // Only the places I may see are asked for: those shared with everyone and my own.
        val listener = db.collection("sharedPlaces")
            .where(Filter.or(Filter.equalTo("visibility", "everyone"), Filter.equalTo("ownerUID", FirebaseAuth.getInstance().currentUser?.uid ?: "")))
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.e("SpotsRepo", "🟥 sharedPlaces: ${e.message}")
                    // On a listener error an empty list is emitted instead of closing the flow, so
                    // collectors keep running and receive later snapshots.
                    trySend(emptyList()); return@addSnapshotListener
                }

                val myUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                val places = snapshot?.documents?.mapNotNull { doc ->
                    try {
                        val visibility = doc.getString("visibility") ?: "everyone"
                        val ownerUID = doc.getString("ownerUID") ?: ""
                        if (visibility == "everyone" || ownerUID == myUid) {
                            SharedPlace(
                                id = doc.id,
                                ownerUID = ownerUID,
                                ownerName = doc.getString("ownerName") ?: "",
                                ownerInitials = doc.getString("ownerInitials") ?: "?",
                                ownerColorHex = doc.getString("ownerColorHex") ?: "#6C5CE7",
                                name = doc.getString("name") ?: return@mapNotNull null,
                                category = PlaceCategory.fromString(doc.getString("category") ?: ""),
                                latitude = doc.getDouble("latitude") ?: return@mapNotNull null,
                                longitude = doc.getDouble("longitude") ?: return@mapNotNull null,
                                address = doc.getString("address") ?: "",
                                note = doc.getString("note") ?: "",
                                visibility = visibility
                            )
                        } else null
                    } catch (ex: Exception) { null }
                } ?: emptyList()

                trySend(places)
                Log.d("SpotsRepo", "🟩 ${places.size} sharedPlaces chargés")
            }
        // The Firestore listener stays registered until the collector cancels. Removing it here
        // stops snapshots arriving after the flow is gone.
        awaitClose { listener.remove() }
    }
}
