/*
 * Checks the plan composer's rules through its free functions, with plain Compose states in place
 * of the screen's own state. nouveauPlan builds the starting draft from a given calendar, and
 * toFirestoreMap gives the map that is written. inviterAvantEnregistrement reads and writes the
 * states held as fields, and its save callback counts calls and returns an event id or null. JUnit
 * builds a new instance for each test, so every test starts with empty states and a zero counter.
 */
package fr.fendaro.togezer.plans

import androidx.compose.runtime.mutableStateOf
import fr.fendaro.togezer.data.events.ChampCreation
import fr.fendaro.togezer.data.plans.toFirestoreMap
import fr.fendaro.togezer.data.tchatgz.SortDeMaCopie
import fr.fendaro.togezer.features.plans.SelecteurCreation
import fr.fendaro.togezer.features.plans.inviterAvantEnregistrement
import fr.fendaro.togezer.features.plans.nouveauPlan
import fr.fendaro.togezer.model.PlanDraft
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the plan composer: a new plan, inviting before the first save, what is written. */
class ComposerRulesTest {

    private val draft = mutableStateOf(PlanDraft())
    private val signales = mutableStateOf(emptySet<ChampCreation>())
    private val preparation = mutableStateOf(false)
    private val echec = mutableStateOf(false)
    private val bande = mutableStateOf<String?>(null)
    private val selecteur = mutableStateOf<SelecteurCreation?>(null)
    /**
     * Counts calls to the save callback passed in by inviter, so a test can tell whether inviting
     * saved the plan and how many times.
     */
    private var enregistrements = 0

    /**
     * Dispatchers.Unconfined runs launched work on the calling thread until it first suspends, so
     * the asserts can read the states right after the call. moi is the signed-in user and id is
     * what the save returns; null stands for a failed save.
     */
    private fun inviter(moi: String? = "moi", id: String? = "ev-1") = inviterAvantEnregistrement(
        draft, true, null, signales, CoroutineScope(Dispatchers.Unconfined), preparation,
        { enregistrements++; id }, echec, bande, moi, selecteur,
    )

    @Test
    fun aNewPlanIsTomorrowEveningWithItsWhenPlaceAndGuestsBlocs() {
        // 22:15 on 31 March gives 1 April at 19:00: the evening of the next day, even across the
        // end of a month.
        val d = nouveauPlan(Calendar.getInstance().apply { set(2026, Calendar.MARCH, 31, 22, 15) })
        assertEquals(listOf("when", "location", "guests"), d.blocs.map { it.id })
        assertEquals(mapOf("date" to "2026-04-01", "time" to "19:00"), d.bloc("when")!!.values)
        // Title and organizer are set before the write. The written map has the organizer as its
        // only participant and puts chat and reactions ahead of the draft's own blocs.
        val ecrit = d.copy(title = "Apéro", organizerFirebaseUID = "moi").toFirestoreMap()
        assertEquals("scheduled", ecrit["status"])
        assertEquals(listOf("moi"), ecrit["participantUIDs"])
        assertEquals(listOf("chat", "reactions", "when", "location", "guests"), ecrit["enabledBlocks"])
    }

    @Test
    fun invitingNeedsATitleAPlaceAndAUser() {
        // With an empty draft, the missing title and place are the flagged fields.
        inviter()
        assertEquals(setOf(ChampCreation.TITRE, ChampCreation.LIEU), signales.value)
        draft.value = PlanDraft(title = "Apéro", destination = "Lyon", date = java.util.Date(System.currentTimeMillis() + 86_400_000L))
        // With a title, a destination and a date a day ahead but no user, inviting fails and save
        // is never called.
        inviter(moi = null)
        assertTrue(echec.value)
        assertEquals(0, enregistrements)
        // A failed background save leaves the plan unsaved and says so.
        inviter(id = null)
        assertTrue(echec.value)
        assertFalse(preparation.value)
        assertNull(draft.value.editingEventID)
    }

    @Test
    fun invitingSavesAPlanOnceThenOpensTheSelectorForItsEvent() {
        // Here the place is given as placeName instead of destination.
        draft.value = PlanDraft(title = "Apéro", placeName = "Parc", bandeID = "b1", date = java.util.Date(System.currentTimeMillis() + 86_400_000L))
        inviter()
        assertEquals("ev-1", draft.value.editingEventID)
        assertEquals(SelecteurCreation("ev-1", emptyList(), puisEnregistrer = true), selecteur.value)
        assertEquals("b1", bande.value)
        // The second invite finds editingEventID already set and does not save again, so the
        // counter stays at 1.
        inviter()
        assertEquals(1, enregistrements)
        // Pins the server values of SortDeMaCopie's entries and their order.
        assertEquals(listOf("effacer", "choix"), SortDeMaCopie.entries.map { it.valeurServeur })
    }
}
