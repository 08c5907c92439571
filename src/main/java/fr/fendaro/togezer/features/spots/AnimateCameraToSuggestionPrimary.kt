/*
 * Animates the map camera to an address suggestion's latitude and longitude, framed at zoom level
 * 15.
 */
package fr.fendaro.togezer.features.spots

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import fr.fendaro.togezer.data.spots.RechercheAdresse

internal suspend fun animateCameraToSuggestionPrimary(
    state: CameraPositionState,
    s: RechercheAdresse.Suggestion
) {
    val target = CameraUpdateFactory
        .newLatLngZoom(LatLng(s.latitude, s.longitude), 15f)
    // Suspends the caller until the camera animation ends.
    state.animate(target)
}
