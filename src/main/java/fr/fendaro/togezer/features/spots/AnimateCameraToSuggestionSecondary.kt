/*
 * Animates the map camera to an address suggestion's coordinates at zoom 15, using fully qualified
 * map classes instead of imports.
 */
package fr.fendaro.togezer.features.spots

import com.google.maps.android.compose.CameraPositionState
import fr.fendaro.togezer.data.spots.RechercheAdresse

internal suspend fun animateCameraToSuggestionSecondary(
    state: CameraPositionState,
    s: RechercheAdresse.Suggestion
) {
    val target = com.google.android.gms.maps.CameraUpdateFactory
        .newLatLngZoom(com.google.android.gms.maps.model.LatLng(s.latitude, s.longitude), 15f)
    state.animate(target)
}
