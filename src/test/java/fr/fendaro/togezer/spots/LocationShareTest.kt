/*
 * Robolectric test of sharing one's position by link from the Spot tab. It drives the singletons
 * LocationSharingStore and LocationManager directly wherever the device can't. It starts a
 * one-hour session through the store, checks the link on screen and the locationShares document,
 * and feeds fixes through LocationManager's private handler. It then turns the kill-switch off to
 * show later fixes are ignored, and stops the sharing from the screen. The singletons outlive the
 * test, so the after-hook stops sharing before signing out.
 */
package fr.fendaro.togezer.spots

import android.content.Context
import android.location.Location
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.features.location.LocationManager
import fr.fendaro.togezer.features.location.LocationSharingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.driver.launcherRule

/**
 * Sharing my position by link, opened from the Spot tab. The device gives no fix under
 * Robolectric (no fused-location shadow), so the session is started through the store with a
 * position, as the screen's button does once a fix is there.
 */
@RunWith(RobolectricTestRunner::class)
class LocationShareTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * This member takes precedence over the package-level toucher: it matches the whole text, not
     * a substring, and gives no list of the screen's texts on timeout.
     */
    private fun AndroidComposeTestRule<*, *>.toucher(texte: String) {
        waitUntil(10_000) { onAllNodes(hasText(texte), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText(texte), useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
        waitUntil(10_000) { onAllNodes(hasText(texte), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun fin() {
        LocationSharingStore.shared.stopSharing()
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun sharingFromTheSpotTabShowsTheLinkPublishesMovesAndStopEndsTheSession() {
        // Another account opened the store first (init acts only once).
        LocationSharingStore.shared.init(ctx, "ancien-uid", "Ancien")
        // The sign-up isn't awaited; the next tap waits for the Spot tab instead.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("partage@example.org", "secret-123")
        rule.toucher(Tab.Spots.label)
        rule.toucher(ctx.getString(R.string.location_share_screen_partager_ma_position))
        // The duration option shows while no session runs; it is awaited again after stopping.
        rule.attendre("1 hour")
        val store = LocationSharingStore.shared
        // Unconfined runs startSharing on this thread until it first suspends; the session is then
        // polled for rather than awaited.
        CoroutineScope(Dispatchers.Unconfined).launch { store.startSharing(48.85, 2.35, LocationSharingStore.Duration.OneHour) }
        // On timeout, the store's error value is put into the failure message.
        runCatching { rule.waitUntil(10_000) { store.activeSession.value != null } }
            .onFailure { throw AssertionError("pas de session : ${store.error.value}", it) }
        val session = store.activeSession.value!!
        rule.attendre(session.shareLinkHttps)
        rule.attendre(ctx.getString(R.string.location_share_screen_copier_le_lien))
        val doc = FirebaseFirestore.getInstance().collection("locationShares").document(session.id)
        // The outer wait retries the read until the document exists; the inner one blocks on each
        // read until it completes.
        rule.waitUntil(5_000) { doc.get().let { t -> rule.waitUntil(5_000) { t.isComplete }; t.result.exists() } }
        // OneHour puts 3 600 000 ms between the start and the expiry.
        assertEquals(3_600_000L, session.expiresAtMillis - session.startedAtMillis)
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, session.userID)
        // While the session runs, each new fix is published into it, until the LOCATION_SHARING kill-switch is off.
        rule.waitUntil(5_000) { LocationManager.shared.isTracking.value }
        // The session kept in the store takes the new latitude at once, before anything is written
        // to Firestore.
        bouger(48.86, 2.36)
        assertEquals(48.86, store.activeSession.value!!.latitude, 0.0)
        // The store writes from its main-thread scope, which this wait lets run.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); doc.get().let { t -> rule.waitUntil(5_000) { t.isComplete }; t.result.getDouble("latitude") == 48.86 } }
        // With the flag off, the next fix at 48.90 must leave the session at 48.86.
        FeatureFlags.set(ctx, FeatureFlags.Flag.LOCATION_SHARING, false)
        bouger(48.90, 2.40)
        assertEquals(48.86, store.activeSession.value!!.latitude, 0.0)
        rule.toucher(ctx.getString(R.string.location_share_screen_arreter_le_partage))
        rule.attendre("1 hour")
        // Stopping clears the session at once; tracking stops shortly after, hence the wait.
        assertEquals(null, store.activeSession.value)
        rule.waitUntil(5_000) { !LocationManager.shared.isTracking.value }
    }

    /** A fix from the device, as the fused provider hands it to the manager. */
    private fun bouger(lat: Double, lng: Double) = rule.activityRule.scenario.onActivity {
        // A fix from the fused provider, 5 m accurate and stamped with the current time.
        val fix = Location("fused").apply { latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis() }
        // handleLocationUpdate is private, so it is reached by reflection with access forced;
        // renaming it or changing its parameter makes this throw at run time, not at compile time.
        LocationManager::class.java.getDeclaredMethod("handleLocationUpdate", Location::class.java).apply { isAccessible = true }.invoke(LocationManager.shared, fix)
    }
}
