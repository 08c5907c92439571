/*
 * Checks that the app follows the phone's language, using three end-to-end runs. The first two
 * start on an English phone: one signs in and opens the ⓘ tour on Plans, the other opens the Potes
 * tab and then the profile. The third starts on a French phone and switches to English from the
 * top bar, then checks Plans, the Potes tab label and an event's detail. Sign-in, the running tour
 * and requested openings belong to the whole process, so the @After step resets them after every
 * test.
 */
package fr.fendaro.togezer.i18n

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.connecter
import fr.fendaro.togezer.ui.tooltip.TooltipState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.driver.launcherRule

/** The app on a phone set to English (a phone-sized screen, so the ⓘ button is in the bar): Plans and its tour speak English. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS-w411dp-h891dp")
class LanguageTest {

    /**
     * One launcher rule per test instance; every wait and click below goes through it.
     */
    @get:Rule val rule = launcherRule()

    @After
    fun fin() {
        // Resets process-wide objects in this order, so the next test in the same JVM does not
        // inherit a signed-in user, a running tour or a pending opening.
        FirebaseAuth.getInstance().signOut()
        TooltipState.stopTour()
        OuverturesDemandees.oublier()
    }

    @Test
    fun onAnEnglishPhonePlansAndItsTourSpeakEnglish() {
        // With Firebase Auth, creating an account also signs it in, so no separate login step is
        // needed.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("english@example.org", "secret-123")
        rule.attendre("No upcoming plans")
        // The tag is searched in the unmerged tree, so a tag set inside a merged button is still
        // found.
        rule.onNode(hasTestTag("TogezerTopBar.btn.aide"), useUnmergedTree = true).performClick()
        // This tour text only appears after the ⓘ click above, so the check proves that the tour
        // itself is in English.
        rule.attendre("The agenda: your plans in chronological order.")
    }

    /** The texts this project wrote for the profile (its buttons, family and avatar library among them) and for the Potes news follow the language, as the code beside them does. */
    @Test
    fun theProfileAndTheNewsButtonsSpeakEnglish() {
        rule.connecter("english-boutons@example.org")
        // The tab label can match more than one node, so the first one is taken.
        rule.onAllNodes(hasText(Tab.Potes.label)).onFirst().performClick()
        rule.attendre("⚡ Quick message")
        rule.onNode(hasTestTag("Barre.btn.profil"), useUnmergedTree = true).performClick()
        rule.attendre("🕰️ My timeline")
        rule.attendre("🏠 My family")
    }

    /** On a French phone, choosing English in the top bar turns the project's screens (Plans, an event's detail) and the Potes tab (the community word) to English. */
    @Test
    @Config(qualifiers = "fr-rFR-w411dp-h891dp")
    fun choosingEnglishTurnsPlansAndTheCrewTabToEnglish() {
        val uid = rule.connecter("choisit-anglais@example.org")
        rule.attendre("Aucun plan à venir")
        // On this screen size the language button may sit in the bar or only in the overflow menu.
        // The check finds out which, without failing when the tag is absent.
        val drapeau = rule.onAllNodes(hasTestTag("TogezerTopBar.btn.langue"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        // Only when the button is missing is the menu opened first. Its language entry then has a
        // different tag, chosen on the next line.
        if (!drapeau) rule.onNode(hasTestTag("TogezerTopBar.btn.menu"), useUnmergedTree = true).performClick()
        rule.onNode(hasTestTag(if (drapeau) "TogezerTopBar.btn.langue" else "TogezerTopBar.menu.langue"), useUnmergedTree = true).performClick()
        rule.attendre("No upcoming plans")
        // The label is read at run time from Tab, so this proves that the shared label value
        // switched, not just the text on screen.
        assertEquals("Friends", Tab.Potes.label)
        rule.attendre("Friends")
        // The user is the organizer and a "yes" participant, so the event belongs in their Plans
        // list. The document id is reused on the next lines to open its detail.
        FirebaseFirestore.getInstance().collection("events").document("en-detail").set(mapOf("title" to "Picnic", "organizerFirebaseUID" to uid,
            "participantUIDs" to listOf(uid), "participants" to listOf(mapOf("name" to "Me", "firebaseUID" to uid, "rsvp" to "yes"))))
        rule.attendre("Picnic")
        // Opens the detail by id through the shared openings object rather than by tapping the
        // card.
        OuverturesDemandees.ouvrirEvenement("en-detail")
        rule.attendre("🪑 Seating plan")
    }
}
