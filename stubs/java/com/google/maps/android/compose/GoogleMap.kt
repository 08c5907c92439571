// Stand-in for Maps Compose (maps-compose is not served here; no map renderer can run): GoogleMap
// draws a plain placeholder area that shows the camera and lists its markers' titles, and runs its
// content. The camera is kept in CameraPositionState; with no real map to initialise
// CameraUpdateFactory, the stand-in gives it a factory whose updates CameraPositionState applies.
package com.google.maps.android.compose

import android.os.IBinder
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.util.Locale
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

enum class MapType { NONE, NORMAL, SATELLITE, TERRAIN, HYBRID }

data class MapProperties(val isMyLocationEnabled: Boolean = false, val mapType: MapType = MapType.NORMAL)

data class MapUiSettings(val myLocationButtonEnabled: Boolean = true, val zoomControlsEnabled: Boolean = true)

class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
    var position: LatLng by mutableStateOf(position)
}

class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)) {
    var position: CameraPosition by mutableStateOf(position)

    /** Moves at once: there is no rendered map to animate. */
    suspend fun animate(update: CameraUpdate) {
        @Suppress("UNCHECKED_CAST")
        val move = ObjectWrapper.unwrap<Any?>(update.zza()) as? (CameraPosition) -> CameraPosition
            ?: error("camera update not made by the stand-in's CameraUpdateFactory")
        position = move(position)
    }

    companion object {
        init {
            CameraUpdateFactory.zza(CameraUpdates)
        }

        val Saver = Saver<CameraPositionState, CameraPosition>(save = { it.position }, restore = { CameraPositionState(it) })
    }
}

/** Each update is a function from the current camera to the new one; zoom stays in 2..21. */
private object CameraUpdates : ICameraUpdateFactoryDelegate {
    private fun w(move: (CameraPosition) -> CameraPosition): IObjectWrapper = ObjectWrapper.wrap(move)
    private fun at(p: CameraPosition, target: LatLng = p.target, zoom: Float = p.zoom) =
        CameraPosition(target, zoom.coerceIn(2f, 21f), p.tilt, p.bearing)

    /** Zoom at which the bounds' larger span fills a 256-dp-wide world tile. */
    private fun fit(p: CameraPosition, b: LatLngBounds): CameraPosition {
        val lng = (b.northeast.longitude - b.southwest.longitude).let { if (it < 0) it + 360 else it }
        val span = max(b.northeast.latitude - b.southwest.latitude, lng).coerceAtLeast(1e-6)
        return at(p, b.center, (ln(360 / span) / ln(2.0)).toFloat())
    }

    override fun newCameraPosition(c: CameraPosition) = w { c }
    override fun newLatLng(l: LatLng) = w { at(it, l) }
    override fun newLatLngZoom(l: LatLng, z: Float) = w { at(it, l, z) }
    /**
     * The padding is ignored, where the real update keeps the bounds that many pixels inside the
     * map's edges.
     */
    override fun newLatLngBounds(b: LatLngBounds, padding: Int) = w { fit(it, b) }
    override fun newLatLngBoundsWithSize(b: LatLngBounds, width: Int, height: Int, padding: Int) = w { fit(it, b) }
    override fun scrollBy(x: Float, y: Float) = w {
        val deg = 360.0 / (256 * 2.0.pow(it.zoom.toDouble()))
        at(it, LatLng((it.target.latitude - y * deg).coerceIn(-85.0, 85.0), it.target.longitude + x * deg))
    }
    override fun zoomBy(amount: Float) = w { at(it, zoom = it.zoom + amount) }
    /**
     * The focus point is ignored, so this zooms about the camera's target. The real update keeps
     * the screen point (x, y) fixed while zooming.
     */
    override fun zoomByWithFocus(amount: Float, x: Int, y: Int) = zoomBy(amount)
    override fun zoomIn() = zoomBy(1f)
    override fun zoomOut() = zoomBy(-1f)
    override fun zoomTo(zoom: Float) = w { at(it, zoom = zoom) }
    override fun asBinder(): IBinder? = null
}

@Composable
fun rememberCameraPositionState(init: CameraPositionState.() -> Unit = {}): CameraPositionState =
    rememberSaveable(saver = CameraPositionState.Saver) { CameraPositionState().apply(init) }

private val MapInk = Color(0xFF1F2A36)

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    properties: MapProperties = MapProperties(),
    uiSettings: MapUiSettings = MapUiSettings(),
    content: @Composable () -> Unit = {},
) {
    // The properties and uiSettings are taken but ignored: no map type, my-location layer or zoom
    // controls appear, where the real GoogleMap applies each.
    Box(modifier.background(Color(0xFFDCE4EC))) {
        Column(Modifier.align(Alignment.BottomStart).padding(12.dp)) {
            val p = cameraPositionState.position
            Text(String.format(Locale.ROOT, "%.4f, %.4f · zoom %.1f", p.target.latitude, p.target.longitude, p.zoom), color = MapInk)
            content()
        }
    }
}

/** Shows the marker's title; a tap on it opens or closes its info window content below. */
@Composable
fun MarkerInfoWindow(
    state: MarkerState = remember { MarkerState() },
    title: String? = null,
    content: (@Composable (MarkerState) -> Unit)? = null,
) {
    var open by remember { mutableStateOf(false) }
    Text(title ?: "•", color = MapInk, modifier = Modifier.clickable { open = !open }.padding(vertical = 2.dp))
    if (open) content?.invoke(state)
}
