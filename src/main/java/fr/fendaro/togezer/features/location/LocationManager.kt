/*
 * Turns fused-provider location fixes into StateFlows for the map, tracking, sharing and address
 * display, all held in one lazily created instance. The order of calls is init, then permission
 * results, then start or stop tracking; init is the step that creates the provider client and
 * geocoder. Each fix, whether from continuous updates or a one-off request, passes through
 * handleLocationUpdate. That method filters the fix, updates speed, altitude and accuracy, adds to
 * the history and sharing while tracking, recenters once otherwise, and starts reverse geocoding
 * after enough movement. A timeout job marks GPS unavailable when no usable fix arrives.
 */
package fr.fendaro.togezer.features.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import fr.fendaro.togezer.core.FeatureFlags
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Manages GPS location tracking via Android's FusedLocationProviderClient.
 * Exposes state with StateFlow for Compose reactivity.
 */
class LocationManager private constructor() {

    companion object {
        /**
         * The private constructor makes this lazy instance the only one, so every caller shares
         * the same flows and provider registration.
         */
        val shared: LocationManager by lazy { LocationManager() }

        /**
         * After this many milliseconds without a fix, or with a fix less accurate than
         * ACCURACY_GPS_UNAVAILABLE_M, the GPS counts as unavailable.
         */
        private const val GPS_TIMEOUT_MS = 15_000L
        /**
         * Used twice: as the request's minimum update distance, and as the distance under which
         * handleLocationUpdate drops a fix when not tracking.
         */
        private const val MOVEMENT_THRESHOLD_M = 5.0
        private const val ACCURACY_INITIAL_CENTER_M = 100.0
        private const val ACCURACY_GPS_UNAVAILABLE_M = 200.0
        private const val GEOCODING_DISTANCE_THRESHOLD_M = 30.0
    }

    /**
     * Runs on Main, so every flow write from launched jobs happens on the main thread;
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Location state
    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location.asStateFlow()

    /**
     * Default map center shown until the first accurate fix or an explicit recenter replaces it.
     */
    private val _region = MutableStateFlow(
        MapRegion(latitude = 48.8566, longitude = 2.3522, latitudinalMeters = 400.0, longitudinalMeters = 400.0)
    )
    val region: StateFlow<MapRegion> = _region.asStateFlow()

    private val _authorizationStatus = MutableStateFlow(AuthorizationStatus.NotDetermined)
    val authorizationStatus: StateFlow<AuthorizationStatus> = _authorizationStatus.asStateFlow()

    private val _locationError = MutableStateFlow<String?>(null)
    val locationError: StateFlow<String?> = _locationError.asStateFlow()

    private val _isTracking = MutableStateFlow(false)
    val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()

    private val _speed = MutableStateFlow(0.0)
    val speed: StateFlow<Double> = _speed.asStateFlow()

    private val _altitude = MutableStateFlow(0.0)
    val altitude: StateFlow<Double> = _altitude.asStateFlow()

    private val _accuracy = MutableStateFlow(0.0)
    val accuracy: StateFlow<Double> = _accuracy.asStateFlow()

    private val _locationHistory = MutableStateFlow<List<Pair<Double, Double>>>(emptyList())
    val locationHistory: StateFlow<List<Pair<Double, Double>>> = _locationHistory.asStateFlow()

    /**
     * The counter always changes, so observers get a recenter signal even when the new region
     * equals the old one, which a StateFlow would not emit.
     */
    private val _centerTrigger = MutableStateFlow(0)
    val centerTrigger: StateFlow<Int> = _centerTrigger.asStateFlow()

    private val _isGPSUnavailable = MutableStateFlow(false)
    val isGPSUnavailable: StateFlow<Boolean> = _isGPSUnavailable.asStateFlow()

    private val _gpsErrorCount = MutableStateFlow(0)
    val gpsErrorCount: StateFlow<Int> = _gpsErrorCount.asStateFlow()

    /**
     * True after two or more timeouts without an accurate centering fix in between; only that fix
     * in handleLocationUpdate resets the count to zero.
     */
    val showGpsRetryBadge: Boolean get() = _gpsErrorCount.value >= 2

    // Geocoding
    private val _nearestAddress = MutableStateFlow<NearestAddress?>(null)
    val nearestAddress: StateFlow<NearestAddress?> = _nearestAddress.asStateFlow()

    private val _isGeocodingAddress = MutableStateFlow(false)
    val isGeocodingAddress: StateFlow<Boolean> = _isGeocodingAddress.asStateFlow()

    private val _geocodingError = MutableStateFlow<String?>(null)
    val geocodingError: StateFlow<String?> = _geocodingError.asStateFlow()

    /**
     * Set only after a geocode that returns an address, so a failed or empty lookup leaves it
     * unchanged and the next fix tries again.
     */
    private var lastGeocodedLocation: Location? = null

    // Internal
    private var appContext: Context? = null
    private var fusedClient: FusedLocationProviderClient? = null
    private var geocoder: Geocoder? = null
    private var locationCallback: LocationCallback? = null
    private var gpsTimeoutJob: Job? = null
    private var hasInitialCenter = false

    // Guidance span — tight zoom for active navigation
    private val guidanceSpan = MapSpan(0.006, 0.006)

    private var guidanceJob: Job? = null

    fun init(context: Context) {
        // Repeat calls are ignored; only the application context is kept.
        if (appContext != null) return
        appContext = context.applicationContext
        fusedClient = LocationServices.getFusedLocationProviderClient(context.applicationContext)
        geocoder = Geocoder(context.applicationContext, Locale.getDefault())
        refreshAuthorizationStatus()
        if (isAuthorized) {
            startLocationUpdates()
            startGPSTimeout()
        }
    }

    private fun refreshAuthorizationStatus() {
        val ctx = appContext ?: return
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

        // Fine and coarse permission both map to AuthorizedWhenInUse; with neither, the status is
        // Denied.
        _authorizationStatus.value = when {
            fine == PackageManager.PERMISSION_GRANTED -> AuthorizationStatus.AuthorizedWhenInUse
            coarse == PackageManager.PERMISSION_GRANTED -> AuthorizationStatus.AuthorizedWhenInUse
            else -> AuthorizationStatus.Denied
        }
    }

    private val isAuthorized: Boolean
        get() = _authorizationStatus.value == AuthorizationStatus.AuthorizedWhenInUse ||
            _authorizationStatus.value == AuthorizationStatus.AuthorizedAlways

    /**
     * Overwrites the status directly from the caller's result without rechecking permissions; a
     * grant starts high-accuracy updates and a new timeout.
     */
    fun onPermissionsResult(granted: Boolean) {
        _authorizationStatus.value = if (granted) AuthorizationStatus.AuthorizedWhenInUse
        else AuthorizationStatus.Denied
        if (granted) {
            startLocationUpdates()
            startGPSTimeout()
        }
    }

    // ==================== PUBLIC API ====================

    fun startTracking() {
        _locationError.value = null
        _isTracking.value = true
        _locationHistory.value = emptyList()
        startLocationUpdates(highAccuracy = true)

        // Start continuous guidance loop
        guidanceJob?.cancel()
        // Alongside the 2 s continuous updates, this loop asks for a single high-accuracy fix
        // every 2 s until stopTracking clears the flag or cancels the job.
        guidanceJob = scope.launch {
            while (_isTracking.value) {
                delay(2000)
                requestSingleUpdate()
            }
        }
    }

    fun stopTracking() {
        _isTracking.value = false
        guidanceJob?.cancel()
        guidanceJob = null
        stopLocationUpdates()
    }

    fun setNavigationAccuracy() {
        startLocationUpdates(highAccuracy = true)
    }

    fun setNormalAccuracy() {
        startLocationUpdates(highAccuracy = false)
    }

    fun panMapToCurrentLocation() {
        val loc = _location.value ?: return
        // While tracking, zoom is forced to a 500 m span; otherwise the current span is kept and
        // only the center moves.
        _region.value = _region.value.copy(
            latitude = loc.latitude,
            longitude = loc.longitude,
            latitudinalMeters = if (_isTracking.value) 500.0 else _region.value.latitudinalMeters,
            longitudinalMeters = if (_isTracking.value) 500.0 else _region.value.longitudinalMeters
        )
        _centerTrigger.value += 1
    }

    fun centerOnLocation() {
        val loc = _location.value
        // With no fix yet, nothing is centered now; the requested fix may center the map later
        // through the first-fix rule in handleLocationUpdate.
        if (loc == null) {
            requestSingleUpdate()
            return
        }
        if (_isTracking.value) {
            panMapToCurrentLocation()
        } else {
            _region.value = MapRegion(
                latitude = loc.latitude,
                longitude = loc.longitude,
                latitudinalMeters = 400.0,
                longitudinalMeters = 400.0
            )
            _centerTrigger.value += 1
        }
    }

    fun refreshLocation() {
        requestSingleUpdate()
        scope.launch {
            // Waits 1 s for the single update; if it has not arrived, the pan uses the previous
            // fix, or does nothing if there is none.
            delay(1000)
            panMapToCurrentLocation()
        }
    }

    // ==================== GPS TIMEOUT ====================

    private fun startGPSTimeout() {
        gpsTimeoutJob?.cancel()
        _isGPSUnavailable.value = false
        gpsTimeoutJob = scope.launch {
            delay(GPS_TIMEOUT_MS)
            val loc = _location.value
            // Example: a fix with 250 m accuracy at the 15 s mark is worse than 200 m, so the map
            // is flagged unavailable and the error count goes up.
            if (loc == null || loc.accuracy > ACCURACY_GPS_UNAVAILABLE_M) {
                _isGPSUnavailable.value = true
                _gpsErrorCount.value += 1
            }
        }
    }

    fun refreshGPS() {
        _isGPSUnavailable.value = false
        // Clearing the fix and the centered flag means the next fix skips the movement filter and,
        // if accurate enough, recenters the map.
        _location.value = null
        hasInitialCenter = false
        stopLocationUpdates()
        startLocationUpdates()
        startGPSTimeout()
    }

    // ==================== INTERNAL ====================

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates(highAccuracy: Boolean = true) {
        val client = fusedClient ?: return
        if (!isAuthorized) return

        // Removing the previous callback first keeps one registered callback at a time, so
        // changing accuracy never leaves duplicate streams.
        stopLocationUpdates()

        val priority = if (highAccuracy) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
        // High accuracy asks for updates every 2 s, balanced mode every 5 s; either way, a 5 m
        // minimum movement applies.
        val interval = if (highAccuracy) 2000L else 5000L

        val request = LocationRequest.Builder(priority, interval)
            .setMinUpdateDistanceMeters(MOVEMENT_THRESHOLD_M.toFloat())
            .setWaitForAccurateLocation(false) // Accept first fix quickly
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { handleLocationUpdate(it) }
            }
        }

        client.requestLocationUpdates(request, locationCallback!!, Looper.getMainLooper())
    }

    private fun stopLocationUpdates() {
        val client = fusedClient ?: return
        locationCallback?.let {
            client.removeLocationUpdates(it)
            locationCallback = null
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestSingleUpdate() {
        val client = fusedClient ?: return
        if (!isAuthorized) return

        // A null result is ignored, and a failure only records its message in locationError.
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener { location ->
            location?.let { handleLocationUpdate(it) }
        }.addOnFailureListener { e ->
            _locationError.value = e.message
        }
    }

    private fun handleLocationUpdate(newLocation: Location) {
        // Movement threshold check
        val last = _location.value
        // Example: when not tracking, a fix 3 m from the last one is dropped entirely; while
        // tracking, every fix is accepted so the path history stays dense.
        if (last != null && last.distanceTo(newLocation) < MOVEMENT_THRESHOLD_M && !_isTracking.value) {
            return
        }

        _location.value = newLocation
        // Negative speeds are clamped to zero before converting; 10 m/s becomes 36 km/h.
        _speed.value = newLocation.speed.coerceAtLeast(0f) * 3.6 // m/s to km/h
        _altitude.value = newLocation.altitude
        _accuracy.value = newLocation.accuracy.toDouble()

        // Track history
        if (_isTracking.value) {
            // Builds a new list each time, so StateFlow sees a new value; the history is cleared
            // only by startTracking.
            _locationHistory.value = _locationHistory.value + (newLocation.latitude to newLocation.longitude)

            // Broadcast to location sharing if active, unless the LOCATION_SHARING kill-switch is off
            val publier = appContext?.let { FeatureFlags.isEnabled(it, FeatureFlags.Flag.LOCATION_SHARING) } ?: true
            if (publier && LocationSharingStore.shared.isSharing.value) {
                LocationSharingStore.shared.updateLocation(newLocation.latitude, newLocation.longitude)
            }
        } else {
            // Center map on first good fix
            if (!hasInitialCenter && newLocation.accuracy > 0 && newLocation.accuracy < ACCURACY_INITIAL_CENTER_M) {
                hasInitialCenter = true
                _isGPSUnavailable.value = false
                _gpsErrorCount.value = 0
                gpsTimeoutJob?.cancel()

                _region.value = MapRegion(
                    latitude = newLocation.latitude,
                    longitude = newLocation.longitude,
                    latitudinalMeters = 800.0,
                    longitudinalMeters = 800.0
                )
                _centerTrigger.value += 1
            }
        }

        // Trigger geocoding 30m+ change
        val lastGeocoded = lastGeocodedLocation
        // Example: a fix 25 m from the last geocoded point is skipped, while one 35 m away starts
        // a lookup.
        val shouldGeocode = lastGeocoded == null || newLocation.distanceTo(lastGeocoded) >= GEOCODING_DISTANCE_THRESHOLD_M
        if (shouldGeocode) {
            scope.launch { reverseGeocode(newLocation) }
        }
    }

    @Suppress("DEPRECATION")
    suspend fun reverseGeocode(location: Location) {
        val geo = geocoder ?: return
        // A call made while a lookup is running returns at once, and that location is dropped
        // rather than queued.
        if (_isGeocodingAddress.value) return
        _isGeocodingAddress.value = true
        _geocodingError.value = null

        try {
            val addresses = withContext(Dispatchers.IO) {
                // API 33 and later use the listener-based lookup wrapped as a suspension; older
                // versions use the blocking call here on the IO dispatcher, with a null result
                // treated as empty.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    suspendCancellableCoroutine<List<Address>> { cont ->
                        geo.getFromLocation(location.latitude, location.longitude, 1, object : Geocoder.GeocodeListener {
                            override fun onGeocode(results: MutableList<Address>) {
                                cont.resume(results)
                            }

                            override fun onError(errorMessage: String?) {
                                cont.resumeWithException(Exception(errorMessage))
                            }
                        })
                    }
                } else {
                    geo.getFromLocation(location.latitude, location.longitude, 1) ?: emptyList()
                }
            }

            addresses.firstOrNull()?.let { addr ->
                _nearestAddress.value = NearestAddress.fromAndroidAddress(addr)
                lastGeocodedLocation = location
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of showing up as a
            // geocoding error.
            throw e
        } catch (e: Exception) {
            _geocodingError.value = e.message
        } finally {
            // Runs on success, error and cancellation, so a failed lookup never blocks later ones.
            _isGeocodingAddress.value = false
        }
    }

    fun refreshAddress() {
        val loc = _location.value ?: return
        // Clearing this also makes the next location update geocode again, whether or not this
        // launched lookup is skipped by the in-progress guard.
        lastGeocodedLocation = null // Force re-geocode
        scope.launch { reverseGeocode(loc) }
    }
}
