/*
 * Centers the map on the device's last known position at zoom 15. If the shared permission flag is
 * false, it asks for fine-location permission instead. Any failure other than cancellation leaves
 * the camera unchanged.
 */
package fr.fendaro.togezer.features.spots

import android.Manifest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

internal suspend fun centerOnCurrentLocation(
    context: android.content.Context,
    state: CameraPositionState,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    hasLocationPermissionState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Without permission, only the request is launched, so the caller must invoke this again once
    // it is granted.
    if (!hasLocationPermissionState.value) {
        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        return
    }
    try {
        val client = LocationServices.getFusedLocationProviderClient(context)
        // The last known location can be null, for example when there is no recent fix, and then
        // the camera stays where it is.
        val location = client.lastLocation.await() ?: return
        val target = LatLng(location.latitude, location.longitude)
        val update = CameraUpdateFactory.newLatLngZoom(target, 15f)
        state.animate(update)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of being swallowed by
        // the generic catch below.
        throw e
    } catch (_: Exception) {
        // Localisation indisponible : on reste sur la caméra actuelle.
    }
}
