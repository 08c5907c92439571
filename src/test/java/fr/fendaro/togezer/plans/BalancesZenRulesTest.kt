/*
 * Plain JUnit checks, with no Android runner, of the pure rules behind plans and ZenPlan: net
 * balances and the settlements that clear them, zen filter toggling, budget counting and text, the
 * zen trip document, and the smart plan built from a parsed intent.
 */
package fr.fendaro.togezer.plans

import fr.fendaro.togezer.features.ai.ZenBudgetResult
import fr.fendaro.togezer.features.plans.DebtSummary
import fr.fendaro.togezer.features.plans.Depense
import fr.fendaro.togezer.features.plans.SplitRecord
import fr.fendaro.togezer.features.plans.enSmartPlan
import fr.fendaro.togezer.features.plans.extrait
import fr.fendaro.togezer.features.plans.reglements
import fr.fendaro.togezer.features.plans.soldesNets
import fr.fendaro.togezer.features.social.ParsedIntent
import fr.fendaro.togezer.features.zen.ZenFilter
import fr.fendaro.togezer.features.zen.ZenFormat
import fr.fendaro.togezer.features.zen.ZenInvitee
import fr.fendaro.togezer.features.zen.nuits
import fr.fendaro.togezer.features.zen.texteBudget
import fr.fendaro.togezer.features.zen.zenBasculer
import fr.fendaro.togezer.features.zen.zenParticipants
import fr.fendaro.togezer.features.zen.zenTrip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BalancesZenRulesTest {
    /**
     * Builds an expense paid by payeur, with each pair naming a member and the share they owe on
     * it.
     */
    private fun dep(payeur: String, vararg dues: Pair<String, Int>) = Depense(SplitRecord("x", "", "", payeur, 0), payeur, dues.toList())

    @Test
    fun netBalancesAddUpSharesStillOwedToEachPayer() {
        // The first payer is owed 1000 + 1000 and owes 400, which nets 1600. The second owes 1000,
        // while his own 400 share is skipped and he is owed 400, which nets −600. The third owes
        // 1000.
        val net = soldesNets(listOf(dep("Ana", "Bob" to 1000, "Cid" to 1000), dep("Bob", "Ana" to 400, "Bob" to 400)))
        // Bob's own share of his expense is not a debt; Ana and Bob's mutual debts offset.
        assertEquals(mapOf("Ana" to 1600, "Bob" to -600, "Cid" to -1000), net)
        // Everyone even: nobody is listed.
        assertEquals(emptyMap<String, Int>(), soldesNets(listOf(dep("Ana", "Bob" to 500), dep("Bob", "Ana" to 500))))
    }

    @Test
    fun settlementsPayTheBiggestCreditorFirstAndClearEveryBalance() {
        // The largest debt, 1200, goes to the largest creditor, leaving it 400 to receive. The 600
        // debtor pays that 400, then its last 200 to the 200 creditor, so every balance ends at
        // zero. An empty map gives no settlement.
        val r = reglements(mapOf("Ana" to 1600, "Dan" to 200, "Bob" to -600, "Cid" to -1200))
        assertEquals(listOf(DebtSummary("Cid", "Ana", 1200), DebtSummary("Bob", "Ana", 400), DebtSummary("Bob", "Dan", 200)), r)
        assertEquals(emptyList<DebtSummary>(), reglements(emptyMap()))
    }

    @Test
    fun zenFiltersToggleAndMayEndEmpty() {
        // Toggling a filter that is absent adds it; toggling the only filter present empties the
        // set, which is allowed.
        assertEquals(setOf(ZenFilter.SPA, ZenFilter.YOGA), zenBasculer(setOf(ZenFilter.SPA), ZenFilter.YOGA))
        assertEquals(emptySet<ZenFilter>(), zenBasculer(setOf(ZenFilter.SPA), ZenFilter.SPA))
        // The chip's remembered state wins over the set it is given.
        assertEquals(setOf(ZenFilter.SPA), zenBasculer(setOf(ZenFilter.SPA), ZenFilter.SPA, actif = false))
    }

    @Test
    fun budgetCountsTheOrganizerAndIncludedGuestsOverTheFormatsNights() {
        val invites = listOf(ZenInvitee("Léa", null), ZenInvitee("Tom", "t", included = false), ZenInvitee("Zoé", "z"))
        // Two guests are included, one with no uid; with the organizer that makes 3, and the guest
        // with included = false is left out.
        assertEquals(3, zenParticipants(invites))
        // Nights per format, in the order of ZenFormat.entries.
        assertEquals(listOf(0, 2, 5), ZenFormat.entries.map { it.nuits() })
        // The total's line, as R.string.zenplan_budget_total reads in French.
        val total = "≈ %1\$d € au total · %2\$d € / pers."
        // A total of 900 shared by 3 people gives 300 per person; the explanation is appended on
        // its own line.
        val t = texteBudget(ZenBudgetResult(900, 180, 210, 180, 330, "Prix moyens"), 3, total)
        assertTrue(t.startsWith("≈ 900 € au total · 300 € / pers."))
        assertTrue(t.endsWith("\nPrix moyens"))
        // No guest count still divides by one, and an empty explanation adds no line.
        assertEquals("≈ 10 € au total · 10 € / pers.\n🚗 0 € · 🛏️ 0 € · 🧘 0 € · 🍽️ 0 €", texteBudget(ZenBudgetResult(10, 0, 0, 0, 0, ""), 0, total))
    }

    @Test
    fun aZenTripKeepsIncludedGuestsAndAPotOnlyWhenTurnedOn() {
        val invites = listOf(ZenInvitee("Léa", null), ZenInvitee("Tom", "t", included = false))
        // Without a pot, the title comes from the DAY format, only included guests are kept as
        // name and uid maps, and no "cagnotte" key is written.
        val sans = zenTrip("u", "Moi", null, ZenFormat.DAY, invites, false, "T", "50", false)
        assertEquals("ZenPlan · Demi-journée", sans["title"])
        assertEquals(listOf(mapOf("name" to "Léa", "uid" to null)), sans["invitees"])
        assertFalse("cagnotte" in sans)
        // A blank pot title falls back to "Cagnotte ZenPlan", "12,5" with a comma decimal is
        // stored as 12.5, and the last flag is carried into the pot map.
        val avec = zenTrip("u", "Moi", null, ZenFormat.DAY, invites, true, " ", "12,5", true)
        assertEquals(mapOf("title" to "Cagnotte ZenPlan", "targetAmount" to 12.5, "stripe" to true), avec["cagnotte"])
    }

    @Test
    fun aSmartPlanListsWhatWasUnderstoodAndTheBricksLeftEmpty() {
        // Type, title, destination and participants are understood, so date and budget are the
        // bricks left missing. extrait lists what was read as emoji and value pairs, and an empty
        // intent falls back to the "sortie" template.
        val p = ParsedIntent(type = "voyage", title = "Week-end Annecy", destination = "Annecy", participants = 6).enSmartPlan()
        assertEquals(listOf("date", "budget"), p.missingBricks.map { it.brick })
        assertEquals(0.5, p.confidence, 0.0)
        assertEquals(listOf("🎯" to "Week-end Annecy", "📍" to "Annecy", "👥" to "6"), p.extrait())
        assertEquals("sortie", ParsedIntent().enSmartPlan().template)
    }
}
