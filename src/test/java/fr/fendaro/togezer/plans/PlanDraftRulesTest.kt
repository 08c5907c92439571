/*
 * Checks plan-draft rules without any UI, mostly through plain calls on model objects. A location
 * bloc's values are carried onto the draft's place, while other blocs leave it unchanged.
 * Extension blocs such as the date poll need an event and have labels in both languages. A
 * cancellation is announced only when it did not fully succeed.
 */
package fr.fendaro.togezer.plans

import androidx.compose.runtime.mutableStateOf
import fr.fendaro.togezer.data.events.CreationEvenement
import fr.fendaro.togezer.data.plans.IssueAnnulation
import fr.fendaro.togezer.features.plans.BlocValueUpdater
import fr.fendaro.togezer.features.plans.texteIssueAnnulation
import fr.fendaro.togezer.model.PlanBlocCatalogue
import fr.fendaro.togezer.model.PlanBlocInstance
import fr.fendaro.togezer.model.PlanDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Plain JUnit with no runner or rule: only model functions are called, with a Compose state
 * standing in for the draft holder.
 */
class PlanDraftRulesTest {

    @Test
    fun aLocationBlocValueIsCarriedToThePlace() {
        val bloc = PlanBlocInstance("location")
        val draft = mutableStateOf(PlanDraft(blocs = listOf(bloc)))
        // The updater writes into the draft state it is given, for this one bloc.
        val maj = BlocValueUpdater(bloc, draft)
        maj("name", "  Bistrot du coin ")
        maj("address", "   ")
        // The name is trimmed before it becomes the place, and an address made only of spaces
        // becomes null. The bloc's own value keeps the text exactly as typed, spaces included.
        assertEquals("Bistrot du coin", draft.value.placeName)
        assertNull(draft.value.placeAddress)
        assertEquals("  Bistrot du coin ", draft.value.bloc("location")!!.values["name"])
        // Another bloc's values leave the place alone.
        assertEquals(draft.value, CreationEvenement.reporterBloc(draft.value, "budget", mapOf("name" to "x")))
    }

    @Test
    fun extensionBlocsRequireAnEvent() {
        // The date poll is marked as needing an event, and its label switches on isEN.
        assertTrue(PlanBlocCatalogue.poll.requiresEvent)
        assertEquals("Date poll", PlanBlocCatalogue.poll.label(isEN = true))
        assertEquals("Sondage de dates", PlanBlocCatalogue.poll.label(isEN = false))
    }

    @Test
    fun onlyPartialOrFailedCancellationsAreAnnounced() {
        // A cancellation that fully succeeded gives no text, so nothing is announced. Every other
        // outcome must give a text in both French and English.
        assertNull(texteIssueAnnulation(IssueAnnulation.FAIT, isEN = false))
        IssueAnnulation.entries.filter { it != IssueAnnulation.FAIT }.forEach {
            assertNotNull(texteIssueAnnulation(it, isEN = false)); assertNotNull(texteIssueAnnulation(it, isEN = true))
        }
    }
}
