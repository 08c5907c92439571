/*
 * A Robolectric UI test of the friends map. It signs up a fresh account and seeds two presence
 * documents in Firestore, the signed-in user's own and one friend's. It then opens the Spot tab
 * and the friends map, and waits for the friend's name and the visible count. The after-hook signs
 * out and deletes both presences by id, so the test must store its uid in moi before seeding.
 */
package fr.fendaro.togezer.spots

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.driver.launcherRule

/** The friends map of the Spot tab. */
@RunWith(RobolectricTestRunner::class)
class BandMapTest {

    @get:Rule val rule = launcherRule()

    private val presences get() = FirebaseFirestore.getInstance().collection("presences")
    /**
     * Holds the uid the test signs up, for the after-hook; the placeholder value gives fin an id
     * to delete even when the test stops before assigning it.
     */
    private var moi = "personne"

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        listOf("pote-carte", moi).forEach { presences.document(it).delete() }
    }

    @Test
    fun theMapCountsTheFriendsItShowsNotOneself() {
        moi = FirebaseAuth.getInstance().createUserWithEmailAndPassword("carte@example.org", "secret-123").result.user!!.uid
        presences.document(moi).set(mapOf("displayName" to "Moi", "latitude" to 48.85, "longitude" to 2.35, "updatedAt" to Timestamp.now()))
        presences.document("pote-carte").set(mapOf("displayName" to "Chloé", "latitude" to 48.86, "longitude" to 2.34, "updatedAt" to Timestamp.now()))
        rule.toucher(Tab.Spots.label)
        rule.toucher(ApplicationProvider.getApplicationContext<Context>().getString(R.string.spots_carte_potes))
        rule.attendre("Chloé")
        // The count is 1, not 2: the user's own presence at 48.85, 2.35 is seeded too, and the map
        // must leave it out.
        rule.attendre("👥 1 potes visibles")
    }
}
