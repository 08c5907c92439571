/*
 * Drives the expense-split flow end to end against Firestore, then checks the rounding rule it
 * relies on. The first test signs up a user, seeds an event with three participants, opens it,
 * enters a total, unticks one participant and saves. It then reads the written split back. The
 * second test checks partCents directly.
 */
package fr.fendaro.togezer.plans

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.features.extra.partCents
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.toucher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.driver.launcherRule

/** An expense of a plan shared among those who were there: the split that friend balances read. */
@RunWith(RobolectricTestRunner::class)
class SplitTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @After
    fun fin() {
        // Signing out after each test keeps one test's account from leaking into the next one,
        // which starts by creating its own.
        FirebaseAuth.getInstance().signOut()
        // The test opened the event through OuverturesDemandees, so that object is reset here
        // after each test as well.
        OuverturesDemandees.oublier()
    }

    @Test
    fun anExpenseOfThePlanIsSharedAmongThoseWhoWereThere() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("split@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Builds a participant entry whose rsvp is "yes". Only the uid of the current user belongs
        // to a real account.
        val p = { nom: String, id: String -> mapOf("name" to nom, "firebaseUID" to id, "rsvp" to "yes") }
        // The event has three participants but lists only the organizer in participantUIDs. This
        // lets the split's participantUIDs be compared against who was ticked rather than against
        // this field.
        FirebaseFirestore.getInstance().collection("events").document("split-resto").set(mapOf("title" to "Resto du jeudi",
            "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid), "participants" to listOf(p("Moi", uid), p("Inès", "split-ines"), p("Sam", "split-sam"))))
        rule.attendre("Resto du jeudi")
        // Opens the event's detail directly by id.
        OuverturesDemandees.ouvrirEvenement("split-resto")
        rule.toucher("💸 " + ctx.getString(R.string.potes_085_pay_title))
        rule.attendre(ctx.getString(R.string.lovablefeatures_qui_etait_la))
        // With Sam unticked, 10.01 becomes 1001 cents shared between two people.
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.lovablefeatures_combien_au_total))).performTextInput("10.01")
        // Sam was not there.
        rule.onNode(hasText("Sam") and isToggleable()).performClick()
        // Waits for the per-person amount line, which shows that the share was recomputed before
        // saving.
        rule.attendre("€ / pers.")
        rule.toucher(ctx.getString(R.string.save))

        val splits = FirebaseFirestore.getInstance().collection("splits")
        // Firestore is polled until a split carrying this event's title appears, because saving is
        // asynchronous.
        rule.waitUntil(10_000) { splits.get().result?.documents.orEmpty().any { it.getString("eventTitle") == "Resto du jeudi" } }
        val split = splits.get().result!!.documents.single { it.getString("eventTitle") == "Resto du jeudi" }
        // Only the people left ticked go into participantUIDs, in their order on the event. The
        // unticked Sam is absent.
        assertEquals(listOf(uid, "split-ines"), split.get("participantUIDs"))
        // The amounts are read through Number because the stored type may not be Long. 1001
        // divided by 2 is 500 with 1 left over, so the first participant gets 501.
        assertEquals(listOf(501L, 500L), (split.get("participants") as List<*>).map { (it as Map<*, *>)["amountCents"].let { c -> (c as Number).toLong() } })
        assertEquals(uid, split.getString("payerUID"))
    }

    /**
     * partCents is given a quotient of 333 and a remainder of 1. Only index 0 gets the extra cent,
     * and the three parts add back up to 1000.
     */
    @Test
    fun theCentsLeftOverGoToTheFirstParticipants() {
        // 1000 cents among 3: 333 each and one more for the first.
        assertEquals(listOf(334, 333, 333), (0..2).map { partCents(1000 / 3, 1000 % 3, it) })
    }
}
