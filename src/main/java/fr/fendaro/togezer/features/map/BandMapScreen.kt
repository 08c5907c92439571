/*
 * Shows a full-screen map of other users' shared positions, with the signed-in user's own presence
 * left out. Presences come from PresenceService's flow as state, and each emission recomposes both
 * the friend markers and the overlay count. On first composition, if fine location is granted, a
 * one-shot effect reads the last known device location, animates the camera there and publishes it
 * through PresenceService. Each marker opens a custom info window with the friend's initial, name
 * and optional status. The close button only calls onDismiss, leaving navigation to the caller.
 */
package fr.fendaro.togezer.features.map

import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.MarkerInfoWindow
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerViolet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Full-screen Google Map showing friends' current positions.
 * Tap a marker to see their name and status.
 * The user's own location is shown when location permission is granted.
 */
@Composable
fun BandMapScreen(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the flow first emits, presences is an empty list, so the map shows no markers and the
    // overlay reads zero.
    val presences by PresenceService.presencesFlow().collectAsState(initial = emptyList())
    // myUid is the key used to drop the user's own entry, both from the markers and from the
    // overlay count.
    val myUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    // This is re-read on every recomposition, but the Unit-keyed effect below only sees its value
    // at first launch, so granting permission later does not re-centre the camera or publish a
    // position.
    val hasLocationPermission =
        context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    // The initial block runs only when the state is first created, so this zoom-6 default stays in
    // view whenever no last location is obtained.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(LatLng(46.6, 2.5), 6f)
    }

    // Center on user location on first load
    LaunchedEffect(Unit) {
        // Without permission, nothing is fetched or published, and the camera keeps its default
        // position.
        if (hasLocationPermission) {
            try {
                val fusedClient = LocationServices.getFusedLocationProviderClient(context)
                // await suspends until the Task completes and throws if it fails; lastLocation
                // yields null when no cached fix exists, which the check below handles.
                val loc = fusedClient.lastLocation.await()
                if (loc != null) {
                    // animate suspends until the camera move ends, so the position is published
                    // only after the animation, and only when a location was found.
                    cameraPositionState.animate(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(loc.latitude, loc.longitude), 12f
                        )
                    )
                    // Publish position to presence
                    PresenceService.publishMyPosition(loc.latitude, loc.longitude)
                }
            } catch (e: CancellationException) {
                // Rethrowing lets the effect be cancelled when the screen leaves composition;
                // without it, the generic Exception catch below would swallow the cancellation.
                // The imported class is the JVM type that coroutine cancellation uses.
                throw e
            } catch (e: Exception) {
                // Location unavailable — default position shown
            }
        }
    }

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = {},
                actions = { IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground),
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {

            // The my-location layer is enabled only with permission, since the Maps SDK throws a
            // SecurityException otherwise; its recentre button and the zoom controls are hidden
            // either way.
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                properties = MapProperties(
                    isMyLocationEnabled = hasLocationPermission,
                    mapType = MapType.NORMAL,
                ),
                uiSettings = MapUiSettings(
                    myLocationButtonEnabled = false,
                    zoomControlsEnabled = false,
                ),
            ) {
                // Friend markers
                presences.filter { it.uid != myUid }.forEach { friend ->
                    val pos = LatLng(friend.latitude, friend.longitude)
                    val markerState = MarkerState(position = pos)

                    // The content lambda replaces the default info window, so title is used for
                    // the marker itself while the popup draws its own layout.
                    MarkerInfoWindow(
                        state = markerState,
                        title = friend.name,
                    ) {
                        // Custom info window
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = TogezerDark2.copy(alpha = 0.95f),
                        ) {
                            Row(
                                modifier = Modifier.padding(10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    modifier = Modifier.size(32.dp).clip(CircleShape)
                                        .background(TogezerViolet.copy(alpha = 0.2f)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The initial sits in a 32dp tinted circle to the left of the
                                    // name.
                                    Text(friend.initial, color = TogezerViolet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                                Column {
                                    Text(friend.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                    // The status line appears only when statusText has
                                    // non-whitespace characters, so an emoji with a blank text is
                                    // never shown.
                                    if (friend.statusText.isNotBlank()) {
                                        Text(
                                            "${friend.statusEmoji} ${friend.statusText}",
                                            color = OnSurfaceMuted,
                                            fontSize = 10.sp,
                                            modifier = Modifier.clearAndSetSemantics {
                                                // This replaces the line's semantics so screen
                                                // readers announce only the status text, not the
                                                // emoji in front of it.
                                                contentDescription = friend.statusText
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Overlay card with count
            Surface(
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
                shape = RoundedCornerShape(10.dp),
                color = TogezerDark2.copy(alpha = 0.9f),
            ) {
                // The user's own entry is left out, as the markers leave it out.
                Text(
                    "👥 ${presences.count { it.uid != myUid }} potes visibles",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = OnSurfaceMuted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
