/*
 * Robolectric tests of the flatshare screens reached from the Pot commun. Most tests sign a new
 * user in, or continue as a guest, then seed or create a flatshare in the Firestore "colocations"
 * collection and tap through the Compose UI. They then read the document back to check what the
 * screens wrote. The coloc-voltaire reference and the two detail helpers serve every test that
 * opens a seeded flatshare, and signing out after each test keeps one test's user out of the next.
 */
package fr.fendaro.togezer.plans

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.auth.AuthManager
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.features.extra.iosCategory
import fr.fendaro.togezer.features.plans.PlansAction
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.toucher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.GregorianCalendar
import stubs.backend.BackendStub
import stubs.driver.launcherRule
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** A flatshare from the Pot commun: its detail, a shared expense under veto, a recurring charge, a member leaving. */
@RunWith(RobolectricTestRunner::class)
class ColocTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The getter builds the same fixed reference on each use; every test that seeds a flatshare
     * writes this one document id.
     */
    private val coloc get() = FirebaseFirestore.getInstance().collection("colocations").document("coloc-voltaire")

    /** Taps [texte] in the flatshare detail (the list of its dialog), scrolled into view. */
    private fun dansLeDetail(texte: String) {
        // Matches the scrollable list inside a dialog that has no scrollable ancestor, which is
        // the detail's outer list and not a list nested in it; onNode fails if none or several
        // match, and performScrollToNode fails if no child holds the text.
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())).performScrollToNode(hasText(texte))
        // onNodeWithText fails if the text shows on more than one node, so this suits only labels
        // that are unique while no sheet is open.
        rule.onNodeWithText(texte).performClick()
    }

    /** Waits until the flatshare detail, read again, holds [texte]. */
    private fun attendreDansLeDetail(texte: String) = rule.waitUntil(10_000) {
        // runCatching turns the failure of a text that is not there yet into false, so waitUntil
        // keeps polling until the detail shows it, or throws after 10 s.
        runCatching { rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())).performScrollToNode(hasText(texte)) }.isSuccess
    }

    /**
     * Without this, the next test's wait for a current user could be met by this test's user.
     */
    @After
    fun fin() = FirebaseAuth.getInstance().signOut()

    @Test
    fun aFlatshareOpensFromThePotAndTakesExpensesAndLosesAMember() {
        // The returned task is not awaited; the waitUntil below polls until the new user is signed
        // in, and its uid is needed for memberUIDs and the assertions.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("coloc@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The seeded document puts the signed-in uid in both memberUIDs and members, next to a
        // second member, "tom", for the removal step at the end.
        coloc.set(mapOf("name" to "Coloc Voltaire", "memberUIDs" to listOf(uid, "tom"), "monthlyContribution" to 450,
            "members" to listOf(mapOf("id" to uid, "name" to "Moi", "firebaseUID" to uid), mapOf("id" to "tom", "name" to "Tom", "firebaseUID" to "tom"))))
        rule.toucher(PlansAction.POT_COMMUN.label)
        rule.toucher("Coloc Voltaire")
        rule.attendre("🏡 Coloc Voltaire")

        dansLeDetail(ctx.getString(R.string.add_expense))
        // The fields are found by their label text. "42,5" uses a decimal comma and is checked
        // below as the stored amount -42.5.
        rule.onNode(hasSetTextAction() and hasText("Libellé")).performTextInput("Courses du mois")
        rule.onNode(hasSetTextAction() and hasText("Montant (€)")).performTextInput("42,5")
        // The "Courses" choice is stored under the key "groceries", as the assertion below
        // expects.
        rule.onNodeWithText("Courses").performScrollTo().performClick()
        // The sheet's button, over the detail's.
        rule.onAllNodesWithText(ctx.getString(R.string.add_expense)).onLast().performClick()
        // The optional result and orEmpty() turn "not written yet" into false rather than a
        // failure while polling.
        rule.waitUntil(10_000) { (coloc.get().result?.get("transactions") as? List<*>).orEmpty().isNotEmpty() }
        // single() also asserts that exactly one transaction was written.
        val tx = (coloc.get().result!!.get("transactions") as List<*>).single() as Map<*, *>
        // A 42,5 € expense is stored as -42.5, pending, paid by the signed-in user.
        assertEquals(listOf(-42.5, "groceries", "pending", uid), listOf(tx["amount"], tx["category"], tx["status"], tx["paidBy"]))
        // Each sheet closes on the detail read again: the new transaction, the new charge, one member left.
        attendreDansLeDetail("Courses du mois")

        dansLeDetail(ctx.getString(R.string.colocationdetail_ajouter_une_depense_recurrente))
        rule.onNode(hasSetTextAction() and hasText("Libellé")).performTextInput("Box internet")
        rule.onNode(hasSetTextAction() and hasText("Montant (€)")).performTextInput("30,5")
        // "Par an" is stored as "yearly". The 30,5 typed above is stored as 30.5, positive, unlike
        // the expense.
        rule.onNodeWithText("Par an").performScrollTo().performClick()
        rule.onNodeWithText(ctx.getString(R.string.gapsbatch_ajouter)).performClick()
        rule.waitUntil(10_000) { (coloc.get().result?.get("recurringExpenses") as? List<*>).orEmpty().isNotEmpty() }
        val charge = (coloc.get().result!!.get("recurringExpenses") as List<*>).single() as Map<*, *>
        assertEquals(listOf("yearly", 30.5), listOf(charge["frequency"], charge["amount"]))
        attendreDansLeDetail("Box internet")

        dansLeDetail(ctx.getString(R.string.colocationdetail_retirer_un_membre))
        // Tapping Tom's row in the removal list takes him out of the flatshare.
        rule.toucher("👤 Tom")
        rule.waitUntil(10_000) { (coloc.get().result?.get("members") as? List<*>)?.size == 1 }
        // memberUIDs must shrink along with members, leaving only the signed-in uid.
        assertEquals(listOf(uid), coloc.get().result!!.get("memberUIDs"))
        // The header's count reads the members again: 2 seeded, minus Tom, gives 1.
        attendreDansLeDetail("COLOCATAIRES (1)")
    }

    @Test
    fun thePotCreatesAFlatshareWithItsPointsAndOpensIt() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("coloc-nouvelle@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        rule.toucher(PlansAction.POT_COMMUN.label)
        // The button may sit below the fold, so the single scrollable list is scrolled to it
        // first.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(ctx.getString(R.string.potcommun_nouvelle_coloc)))
        rule.toucher(ctx.getString(R.string.potcommun_nouvelle_coloc))
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.potcommun_nom_coloc))).performTextInput("Coloc Oberkampf")
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.colocationdetail_contribution_mensuelle))).performTextInput("450")
        // Tapped twice before the answer: one flatshare.
        val creer = rule.onAllNodesWithText(ctx.getString(R.string.potcommun_creer_coloc)).onFirst().fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // Both calls run in one UI-thread task, so no recomposition or state change can come
        // between the two taps, as it could between two performClick calls.
        rule.runOnUiThread { creer(); creer() }
        rule.attendre("🏡 Coloc Oberkampf")
        // A count of 1 proves the double tap did not write a second document.
        assertEquals(1, FirebaseFirestore.getInstance().collection("colocations").whereEqualTo("name", "Coloc Oberkampf").get().result.size())
        rule.attendre("450 €")
        // The creator alone is a member.
        attendreDansLeDetail("COLOCATAIRES (1)")
        // Waits for a points entry with action "coloc_create" under the new user's uid in the
        // backend stub's data.
        rule.waitUntil(10_000) { BackendStub.donnees.points[uid].orEmpty().any { it.optString("action") == "coloc_create" } }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // the sign-up form, a dialog with text fields, never lets Compose idle wider under Robolectric
    fun aGuestsNewFlatshareOpensOnceSignedUpFromTheGate() {
        // Guest mode: no account exists, so creating a flatshare must go through the gate.
        rule.runOnUiThread { AuthManager.continueAsGuest() }
        rule.toucher(PlansAction.POT_COMMUN.label)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(ctx.getString(R.string.potcommun_nouvelle_coloc)))
        rule.toucher(ctx.getString(R.string.potcommun_nouvelle_coloc))
        // The gate opens the sign-up form over the app; once signed up, the sheet asked for opens.
        rule.toucher(ctx.getString(R.string.guest_gate_creer_mon_compte))
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.auth_email))).performTextInput("coloc-invite@example.org")
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.password))).performTextInput("secret-123")
        // The form's submit button carries the same label as the gate's button tapped above.
        rule.toucher(ctx.getString(R.string.guest_gate_creer_mon_compte))
        // The creation sheet's name field appearing shows the sheet the guest asked for opened
        // after sign-up.
        rule.attendre(ctx.getString(R.string.potcommun_nom_coloc))
    }

    @Test
    fun theFlatshareRowsShowItsMembersChargesAndExpensesWithTheirPayer() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("coloc-rows@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Calendar.MARCH sets the month, and the row shows the date as "5 mars 2026".
        val jour = Timestamp(GregorianCalendar(2026, Calendar.MARCH, 5, 12, 0).time)
        // Here the members have no firebaseUID. The one transaction is paid by "tom" and already
        // vetoed, and there is one monthly rent of 900.
        coloc.set(mapOf("name" to "Coloc Voltaire", "memberUIDs" to listOf(uid, "tom"),
            "members" to listOf(mapOf("id" to uid, "name" to "Moi"), mapOf("id" to "tom", "name" to "Tom")),
            "recurringExpenses" to listOf(mapOf("label" to "Loyer", "amount" to 900, "frequency" to "monthly", "category" to "rent")),
            "transactions" to listOf(mapOf("label" to "Pizzas", "amount" to 24, "paidBy" to "tom", "status" to "vetoed", "date" to jour))))
        rule.toucher(PlansAction.POT_COMMUN.label)
        rule.toucher("Coloc Voltaire")
        rule.attendre("🏡 Coloc Voltaire")
        rule.attendre("Tom")
        // The recurring rent's amount, shown in euros.
        rule.attendre("900 €")
        // The payer's id reads as the flatmate's name, beside the day.
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())).performScrollToNode(hasText("Pizzas"))
        rule.attendre("Tom · 5 mars 2026")
    }

    @Test
    fun analysingTheExpensesTellsWhoPaysWhom() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("coloc-analyse@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        coloc.set(mapOf("name" to "Coloc Voltaire", "memberUIDs" to listOf(uid, "tom"),
            "members" to listOf(mapOf("id" to uid, "name" to "Moi"), mapOf("id" to "tom", "name" to "Tom")),
            "transactions" to listOf(mapOf("label" to "Courses", "amount" to -60, "paidBy" to "tom", "status" to "approved"))))
        rule.toucher(PlansAction.POT_COMMUN.label)
        rule.toucher("Coloc Voltaire")
        rule.attendre("🏡 Coloc Voltaire")
        dansLeDetail("✨ " + ctx.getString(R.string.colocationdetail_analyser_les_depenses))
        // Tom paid the 60 € alone: the flatmate who paid nothing owes him half.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.toString()?.contains(Regex("Moi verse 30[.,]00 € à Tom")) == true }
    }

    @Test
    fun categoriesTypedInFrenchAreStoredUnderTheSharedKeys() {
        // The mapping trims and ignores case (" wifi " gives "internet"), reads the accented
        // "Électricité", and sends an unknown label such as "Apéro" to "other".
        assertEquals(listOf("rent", "electricity", "internet", "other"), listOf("Loyer", "Électricité", " wifi ", "Apéro").map { it.iosCategory() })
    }
}
