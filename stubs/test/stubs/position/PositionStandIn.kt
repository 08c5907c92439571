// Part of the phone's stand-in: Google Play services' fused location provider, which can't be had here
// (its client waits for Play services, so `lastLocation` and `getCurrentLocation` never answer). This
// Robolectric shadow of LocationServices hands out a client whose calls answer at once: the last and the
// current location are [PositionStandIn.position] (null until the phone has a fix), the others succeed
// with nothing. The AppDriver turns it on (@Config shadows) and sets the position at its `location` step.
package stubs.position

import android.app.Activity
import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class PositionStandIn {

    companion object {
        /** The phone's fix, as the fused provider last had it. */
        @Volatile var position: Location? = null

        private val client = Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { self, m, args ->
            when {
                // Answers at once with the set position and ignores any request or cancellation
                // token; real Play services produce a fix asynchronously.
                m.name == "getLastLocation" || m.name == "getCurrentLocation" -> Tasks.forResult(position)
                // Every other call that returns a Task succeeds with null, so location-update
                // callbacks never fire.
                m.returnType == Task::class.java -> Tasks.forResult(null)
                m.name == "equals" -> self === args?.get(0)
                m.name == "hashCode" -> 0
                m.name == "toString" -> "PositionStandIn"
                else -> null
            }
        } as FusedLocationProviderClient

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = client
    }
}
