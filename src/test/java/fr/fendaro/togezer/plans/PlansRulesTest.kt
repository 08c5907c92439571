/*
 * Unit-tests the pure rules behind the Plans tab on the plain JVM, with no runner and no screen:
 * displayed status, agenda filtering and order, the split between my new plans and invitations,
 * reminders, suggested dates, theme colour, euro formatting and pot progress. Events are built as
 * FirestoreEvent values by ev and mapped with toUI against the fixed clock now, so no result
 * depends on the real time.
 */
package fr.fendaro.togezer.plans

import com.google.firebase.Timestamp
import fr.fendaro.togezer.data.events.FirestoreEvent
import fr.fendaro.togezer.features.plans.EventStatus
import fr.fendaro.togezer.features.plans.CagnotteUI
import fr.fendaro.togezer.features.plans.agendaEvents
import fr.fendaro.togezer.features.plans.auJour
import fr.fendaro.togezer.features.plans.datesSuggerees
import fr.fendaro.togezer.features.plans.avancement
import fr.fendaro.togezer.features.plans.euros
import fr.fendaro.togezer.features.plans.couleurTheme
import fr.fendaro.togezer.features.plans.nouveauxPlans
import fr.fendaro.togezer.features.plans.rappels
import fr.fendaro.togezer.features.plans.statutAffiche
import fr.fendaro.togezer.features.plans.toUI
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class PlansRulesTest {
    /**
     * A fixed clock in milliseconds, shared by ev, ui and every rule called with a now.
     */
    private val now = 1_800_000_000_000L
    /**
     * One day in milliseconds.
     */
    private val jour = 86_400_000L
    /**
     * The id doubles as the title; a null at gives an undated event; lance sets isConfirmed and
     * suspendu sets isCancelled.
     */
    private fun ev(id: String, at: Long?, status: String = "scheduled", orga: String = "moi", lance: Boolean = false, suspendu: Boolean = false) =
        FirestoreEvent(id, id, at?.let { Timestamp(Date(it)) }, status = status, organizerFirebaseUID = orga, isConfirmed = lance, isCancelled = suspendu)
    /**
     * Maps each event through toUI with a lambda returning "" and the fixed now.
     */
    private fun ui(vararg e: FirestoreEvent) = e.map { it.toUI({ "" }, now) }

    @Test
    fun statusFollowsTheDocumentAndAPlanPastByADayIsClosed() {
        assertEquals(EventStatus.UPCOMING, statutAffiche("scheduled", now + jour, now))
        assertEquals(EventStatus.CONFIRMED, statutAffiche("confirmed", null, now))
        assertEquals(EventStatus.IN_PROGRESS, statutAffiche("live", now - 1000, now))
        assertEquals(EventStatus.CLOSED, statutAffiche("done", now + jour, now))
        // A confirmed plan two days in the past is closed, past by more than the one-day margin.
        assertEquals(EventStatus.CLOSED, statutAffiche("confirmed", now - 2 * jour, now))
        // What the app writes: launching sets isConfirmed, suspending isCancelled, the status stays "scheduled".
        assertEquals(EventStatus.CONFIRMED, statutAffiche("scheduled", now + jour, now, isConfirmed = true))
        // isCancelled wins over isConfirmed: the plan shows as closed.
        assertEquals(EventStatus.CLOSED, statutAffiche("scheduled", now + jour, now, isConfirmed = true, isCancelled = true))
    }

    @Test
    fun agendaDropsClosedPlansAndSortsByDateWithUndatedLast() {
        val l = ui(ev("sans", null), ev("loin", now + 5 * jour), ev("passe", now - 3 * jour), ev("proche", now + jour))
        // "passe", three days back, is closed and dropped. "proche" (+1 day) comes before "loin"
        // (+5 days), and the undated "sans" goes last.
        assertEquals(listOf("proche", "loin", "sans"), agendaEvents(l).map { it.id })
    }

    @Test
    fun newPlansSplitMyUnconfirmedPlansFromInvitations() {
        val e = listOf(ev("a", now + jour), ev("b", now + jour, "confirmed"), ev("c", now + jour, orga = "autre"), ev("d", now - 3 * jour, orga = "autre"),
            ev("lance", now + jour, lance = true), ev("suspendu", now + jour, suspendu = true), ev("suspendu-autre", now + jour, orga = "autre", suspendu = true))
        // Traced: "a" is mine, future and unconfirmed, so it goes to miens. "b" is confirmed and
        // "lance" is launched, so neither is in miens. "c" is another's future plan, so it is an
        // invitation. "d" is another's plan and three days past, so it is closed and dropped.
        // "suspendu-autre" is another's suspended plan, so it is dropped.
        val (miens, invitations) = nouveauxPlans(e, e.map { it.toUI({ "" }, now) }, "moi")
        // A launched plan is no longer to finish; my suspended plan stays there to be restored; another's is gone.
        assertEquals(listOf("a", "suspendu"), miens.map { it.id })
        assertEquals(listOf("c"), invitations.map { it.id })
        // Suspended plans and the past one are closed. The four left share the same date, so the
        // expected order is their input order.
        assertEquals(listOf("a", "b", "c", "lance"), agendaEvents(ui(*e.toTypedArray())).map { it.id })
        // Signed out, nothing is mine.
        assertEquals(listOf("a", "b", "c", "lance"), nouveauxPlans(e, e.map { it.toUI({ "" }, now) }, null).second.map { it.id })
    }

    @Test
    fun remindersAreOpenPlansOfTheNextTwoDaysOrUnderWay() {
        val l = ui(ev("demain", now + jour), ev("semaine", now + 7 * jour), ev("live", now + 7 * jour, "live"), ev("sans", null))
        // "demain" falls within two days. "live" is seven days out but under way. "semaine" is too
        // far, and the undated "sans" never counts as a reminder.
        assertEquals(listOf("demain", "live"), rappels(l, now).map { it.id })
    }

    @Test
    fun theBandsMostAvailableDaysAreSuggestedWeekendsFirstAndKeepThePlansHour() {
        // Friday 2027-06-11, Saturday 12, Sunday 13.
        val depuis = java.util.Calendar.getInstance().apply { set(2027, 5, 11, 9, 0) }
        // Counting "available" per day: Friday has a and b (2), Saturday has b (1), Sunday has a
        // and c (2). The busy day is not counted.
        val slots = mapOf("a" to mapOf("2027-06-11" to "available", "2027-06-13" to "available", "2027-06-14" to "busy"),
            "b" to mapOf("2027-06-11" to "available", "2027-06-12" to "available"), "c" to mapOf("2027-06-13" to "available"))
        val dates = datesSuggerees(slots, depuis)
        // Sunday and Friday tie at 2, and the weekend day goes first; Saturday follows with 1.
        assertEquals(listOf("2027-06-13" to 2, "2027-06-11" to 2, "2027-06-12" to 1), dates.map { it.dateStr to it.availableCount })
        // A draft at 19:30 in the first month; auJour moves it onto the first suggested day (month
        // 5, day 13) and keeps 19:30.
        val plan = fr.fendaro.togezer.model.PlanDraft(date = java.util.Calendar.getInstance().apply { set(2027, 0, 2, 19, 30) }.time)
        val c = java.util.Calendar.getInstance().apply { time = plan.auJour(dates.first()).date }
        assertEquals(listOf(5, 13, 19, 30), listOf(c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE)))
    }

    @Test
    fun themeColorReadsRrggbbAndFallsBackToViolet() {
        // Six hex digits become an opaque colour, with FF alpha prepended.
        assertEquals(Color(0xFF112233), couleurTheme("#112233"))
        // A string that is not #RRGGBB falls back to the default colour.
        assertEquals(Color(0xFF6C5CE7), couleurTheme("rouge"))
    }

    @Test
    fun amountsAreFrenchEurosAndAPotsProgressIsCapped() {
        // With signe, positive amounts get "+" and zero gets no sign. Amounts use a decimal comma,
        // always two decimals, and a space before €.
        assertEquals("+3,50 €", euros(3.5, signe = true))
        assertEquals("-12,00 €", euros(-12.0, signe = true))
        assertEquals("0,00 €", euros(0.0, signe = true))
        // Builds a pot with only its current and target amounts varying.
        fun pot(cur: Double, target: Double?) = avancement(CagnotteUI("c", "c", cur, target, Color.Red))
        assertEquals(0.25f, pot(10.0, 40.0))
        // 10/40 gives 0.25; 80/40 would be 2 and is capped at 1. A null or zero target gives no
        // progress at all rather than a division.
        assertEquals(1f, pot(80.0, 40.0))
        assertEquals(null, pot(10.0, null))
        assertEquals(null, pot(10.0, 0.0))
    }
}
