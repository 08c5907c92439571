/*
 * Reads the Firestore document for a saved place from "places" using its id, suspending until the
 * read completes or throws.
 */
package fr.fendaro.togezer.features.spots

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.spots.SavedPlace
import kotlinx.coroutines.tasks.await

private suspend fun loadPlaceDocument(
    db: FirebaseFirestore,
    place: SavedPlace,
): DocumentSnapshot =
    db.collection("places").document(place.id).get().await()
