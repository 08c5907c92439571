package fr.fendaro.togezer.i18n

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.ui.tooltip.TooltipState
import org.junit.After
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

    @get:Rule val rule = launcherRule()

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        TooltipState.stopTour()
    }

    @Test
    fun onAnEnglishPhonePlansAndItsTourSpeakEnglish() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("english@example.org", "secret-123")
        rule.attendre("No upcoming plans")
        rule.onNode(hasTestTag("TogezerTopBar.btn.aide"), useUnmergedTree = true).performClick()
        rule.attendre("The agenda: your plans in chronological order.")
    }
}
