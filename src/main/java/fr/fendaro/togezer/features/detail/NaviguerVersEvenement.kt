/*
 * Starts navigation to an event's coordinates: when the device position is known it launches
 * in-app car guidance from there, and otherwise, or when that launch reports failure, it opens a
 * Google Maps navigation intent to the same point.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.features.guidance.EventGuidanceLauncher
import fr.fendaro.togezer.features.guidance.TransportMode
import fr.fendaro.togezer.features.location.LocationManager

internal suspend fun naviguerVersEvenement(
    context: Context,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    placeName: MutableState<String>,
    title: MutableState<String>
) {
    // A null position snapshot is handled the same way as missing coordinates.
    val location = LocationManager.shared.location.value
    val myLat = location?.latitude
    val myLng = location?.longitude
    // If either coordinate is missing, the position counts as unknown, because guidance needs an
    // origin.
    if (myLat == null || myLng == null) {
        val uri = Uri.parse("google.navigation:q=${latitude.value},${longitude.value}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.google.android.apps.maps")
        context.startActivity(intent)
        return
    }

    // The place name is preferred, and an empty one falls back to the event title, so "" with the
    // title "Picnic" gives "Picnic".
    val destName = if (placeName.value.isEmpty()) title.value else placeName.value
    val launched = EventGuidanceLauncher.launchAsync(
            ctx = context,
            originLat = myLat,
            originLng = myLng,
            destLat = latitude.value!!,
            destLng = longitude.value!!,
            destinationName = destName,
            mode = TransportMode.Automobile
        )
    if (!launched) {
        // Repli sur Google Maps si le guidage n'a pas pu être lancé.
        val uri = Uri.parse("google.navigation:q=${latitude.value},${longitude.value}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.google.android.apps.maps")
        context.startActivity(intent)
    }
}
