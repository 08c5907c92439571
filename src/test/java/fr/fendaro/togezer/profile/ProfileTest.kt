/*
 * Robolectric UI tests that drive the launched app through the profile screen of a freshly created
 * account and check both what the screen shows and what lands in Firestore, Firebase Auth or the
 * BackendStub data. ouvrirProfil is the shared entry point: it creates the account, writes its
 * user document, waits for the main screen and opens the profile, returning the uid that later
 * assertions read documents by. Most tests then move to the settings tab and follow one feature
 * from there. fin signs out and resets feature flags after every test, so accounts and flags
 * written straight into SharedPreferences do not carry over. A second class checks
 * OnboardingManager's progress arithmetic and persistence without any UI.
 */
package fr.fendaro.togezer.profile

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.auth.attendre
import fr.fendaro.togezer.auth.saisir
import fr.fendaro.togezer.auth.touche
import fr.fendaro.togezer.features.community.CommunityManager
import fr.fendaro.togezer.features.extra.FamilyRole
import fr.fendaro.togezer.features.onboarding.OnboardingManager
import fr.fendaro.togezer.features.profile.EditTab
import fr.fendaro.togezer.ui.tooltip.TooltipState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import stubs.driver.ToastHorsDuFil
import stubs.driver.launcherRule
import stubs.driver.screenTexts

/** The profile screen, opened from the top bar's avatar of a signed-in account. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * The rule exposes activityRule, whose scenario the lock tests recreate to get the app's next
     * start within the same test.
     */
    @get:Rule val rule = launcherRule()

    /**
     * A getter, so the application context is fetched again on each use rather than captured once.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        // Flags enabled directly through SharedPreferences by a test, as the passport test does,
        // are cleared here before the next test.
        FeatureFlags.resetAll(ctx)
    }

    /**
     * Each test passes its own e-mail, so every test gets a distinct account and uid.
     */
    private fun ouvrirProfil(email: String): String {
        // Task.getResult is read at once, so this relies on the task being complete when it is
        // returned; the same password is used later to try signing in after deletion.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123").result.user!!.uid
        // The last name written here is what the identity test waits for, and the first name is
        // what it later replaces.
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .set(mapOf("uid" to uid, "email" to email, "firstName" to "Léa", "lastName" to "Roux"))
        // Waiting for the Potes tab label first ensures the top bar exists before its profile
        // button is found by test tag.
        rule.attendre(Tab.Potes.label)
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, "Barre.btn.profil")).performClick()
        rule.attendre(ctx.getString(R.string.profile_votre_profil))
        return uid
    }

    /** Signed out, the app shows the sign-in screen, or first the invitation prompt when it was never answered. */
    private fun deconnecte() = rule.waitUntil(10_000) {
        // Texts are compared whole with ==, so a node that only contains one of these strings does
        // not count as the signed-out screen.
        rule.screenTexts().any { it == ctx.getString(R.string.forgot_password) || it == ctx.getString(R.string.invitation_installation_plustard) }
    }

    @Test
    fun theProfileReadsAndWritesTheIdentityAndShowsTheOnboardingChecklist() {
        val uid = ouvrirProfil("lea.roux@example.org")
        rule.attendre("Roux")
        // One of five steps is done on a new account, the same 0.2 progress that
        // OnboardingManagerTest checks on a fresh manager.
        rule.attendre("1/5 étapes complétées")
        rule.saisir("Prénom", "Lou")
        rule.touche(ctx.getString(R.string.save))
        // Reading the document only after the ✓ shows keeps the assertions below from racing the
        // save.
        rule.attendre("✓")
        val doc = FirebaseFirestore.getInstance().collection("users").document(uid).get().result
        assertEquals("Lou", doc.getString("firstName"))
        // The display name is built from first and last name with one space, "Lou" and "Roux"
        // giving "Lou Roux", and is checked both in Firestore and on the Auth user.
        assertEquals("Lou Roux", doc.getString("displayName"))
        assertEquals("Lou Roux", FirebaseAuth.getInstance().currentUser!!.displayName)
    }

    @Test
    fun myTimelineListsMyPastEventsNewestFirst() {
        val uid = ouvrirProfil("timeline@example.org")
        // Milliseconds in a day: 24 × 60 × 60 × 1000.
        val jour = 86_400_000L
        // Stored oldest first (by document id), so only the timeline's sort puts Brunch first.
        listOf("Concert" to -10, "Brunch" to -2, "Futur" to 3).forEachIndexed { i, (titre, j) ->
            FirebaseFirestore.getInstance().collection("events").document("tl-$i").set(mapOf("title" to titre, "participantUIDs" to listOf(uid),
                "date" to com.google.firebase.Timestamp(java.util.Date(System.currentTimeMillis() + j * jour))))
        }
        rule.touche("🕰️ " + ctx.getString(R.string.profile_ma_timeline))
        rule.attendre("Concert")
        val textes = rule.screenTexts()
        // indexOf returns -1 for a missing text, so the range 0 until indexOf("Concert") checks
        // both that Brunch is shown and that it comes before Concert: 2 days ago is newer than 10
        // days ago.
        assertTrue(textes.indexOf("Brunch") in 0 until textes.indexOf("Concert"))
        // The event dated 3 days ahead is not past, so the timeline leaves it out.
        assertFalse("Futur" in textes)
        // A row opens its event, past: its memories are reached from there.
        rule.touche("Brunch")
        rule.attendre("📸 " + ctx.getString(R.string.eventdetail_souvenirs))
    }

    @Test
    fun aStepOfTheStartChecklistLeadsToTheTabWhereItIsDone() {
        ouvrirProfil("etape@example.org")
        rule.touche("Créer ta première bande")
        // First wait for the profile heading to disappear, then for the Potes list tag, so the
        // step really left the profile and reached the band tab.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(ctx.getString(R.string.profile_votre_profil))).fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(10_000) { rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, "PotesScreen.list")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun signingOutFromTheProfileReturnsToTheSignInScreen() {
        ouvrirProfil("sortie@example.org")
        rule.touche(EditTab.SETTINGS.label)
        // Matched as a substring because the level name sits inside a longer text.
        rule.waitUntil(10_000) { rule.screenTexts().any { "Newcomer" in it } }
        // All the levels, mine (the first, with no points yet) marked.
        rule.attendre(ctx.getString(R.string.androidengagementbatch_tous_les_niveaux))
        rule.attendre("ACTUEL")
        rule.touche(ctx.getString(R.string.sign_out))
        deconnecte()
        assertTrue(FirebaseAuth.getInstance().currentUser == null)
    }

    @Test
    fun theAmbassadorBadgeOpensFromTheSettingsWithItsProgress() {
        ouvrirProfil("ambassade@example.org")
        rule.touche(EditTab.SETTINGS.label)
        rule.touche(ctx.getString(R.string.profile_badge_ambassadeur))
        // startsWith, because the progress text continues after this prefix.
        rule.waitUntil(10_000) { rule.screenTexts().any { it.startsWith("Invite 5 amis") } }
    }

    @Test
    fun aFamilyMemberIsAddedWithTheRoleChosenOverTheSuggestedOne() {
        val uid = ouvrirProfil("famille@example.org")
        rule.touche("🏠 " + ctx.getString(R.string.profile_ma_famille))
        rule.attendre("Ajoute les membres de ta famille pour personnaliser les plans.")
        // onLast picks the last editable field on screen, the name field of the add form.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Zoé")
        // Le rôle proposé pour le prénom (adulte) rend l'ajout possible ; on choisit « Enfant ».
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("+ Ajouter un membre"))
        // The add button must be both shown and enabled before a role is picked, so the click on
        // the child role replaces a role that already exists.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("+ Ajouter un membre") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.touche("Enfant (3-12)")
        rule.touche("+ Ajouter un membre")
        val famille = FirebaseFirestore.getInstance().collection("users").document(uid).collection("famille")
        // List equality fails both if more than one member was saved and if the saved role is
        // anything other than CHILD.
        rule.waitUntil(10_000) { famille.get().result.documents.map { it.getString("role") } == listOf("CHILD") }
        // performScrollToNode fails when no node matches, so this also asserts that the new
        // member's row is listed with the child label.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("👶 Zoé · Enfant (3-12)"))
    }

    @Test
    fun thePassportOpensFromTheSettingsWithMyLevel() {
        // commit() writes synchronously, so the flag is stored before ouvrirProfil starts the
        // app's flows; fin resets it afterwards.
        ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE).edit().putBoolean("togezerPassport", true).commit()
        ouvrirProfil("passeport@example.org")
        rule.touche(EditTab.SETTINGS.label)
        rule.touche("🛂 Passeport Togezer")
        rule.attendre("PASSEPORT")
        rule.attendre("📤 Partager mon Passeport")
    }

    @Test
    fun theSettingsShowMyExperienceLevelCard() {
        ouvrirProfil("experience@example.org")
        rule.touche(EditTab.SETTINGS.label)
        // A brand-new account has earned no points, so the card shows the string formatted with 0.
        rule.attendre(ctx.getString(R.string.points_gagnes, 0))
    }

    /** Its tour row sits below the 470 dp window: the sheet scrolls to it. */
    @Test
    fun theAboutSheetFromTheSettingsRestartsTheWelcomeTour() {
        ouvrirProfil("apropos@example.org")
        rule.touche(EditTab.SETTINGS.label)
        rule.touche(ctx.getString(R.string.about_title))
        // The tour is stopped first so that tourActive turning true can only come from the restart
        // button.
        TooltipState.stopTour()
        rule.touche(ctx.getString(R.string.about_restart_tour))
        rule.waitUntil(10_000) { TooltipState.tourActive }
        // Restarting the tour also closes the profile, so its heading is gone.
        assertFalse(rule.screenTexts().contains(ctx.getString(R.string.profile_votre_profil)))
    }

    /** A role picked while the AI suggestion for the first name is on its way is the one saved (the suggestion says adult). */
    @Test
    fun aFamilyRolePickedBeforeTheSuggestionComesIsKept() {
        val uid = ouvrirProfil("famille-role@example.org")
        rule.touche("🏠 " + ctx.getString(R.string.profile_ma_famille))
        rule.attendre(FamilyRole.CHILD.label)
        // Matching on the "Prénom" text as well picks the name field rather than any other
        // editable field.
        rule.onAllNodes(hasSetTextAction() and hasText("Prénom")).onLast().performTextReplacement("Zoé")
        val liste = rule.onAllNodes(hasScrollToNodeAction()).onLast()
        liste.performScrollToNode(hasText(FamilyRole.CHILD.label))
        rule.touche(FamilyRole.CHILD.label)
        // The suggestion is asked 500 ms after the name is typed and answers adult.
        rule.mainClock.advanceTimeBy(1_000)
        // advanceTimeBy moves only the Compose clock; the real sleep leaves time for the
        // suggestion's reply to arrive before the member is added.
        Thread.sleep(1_500)
        liste.performScrollToNode(hasText("+ Ajouter un membre"))
        rule.touche("+ Ajouter un membre")
        val famille = FirebaseFirestore.getInstance().collection("users").document(uid).collection("famille")
        // The wait only checks that a single member with some role exists, so a wrong role fails
        // the assertion below instead of timing out.
        rule.waitUntil(10_000) { famille.get().result?.documents?.singleOrNull()?.getString("role") != null }
        assertEquals("CHILD", famille.get().result.documents.single().getString("role"))
    }

    @Test
    fun anAvatarChosenInTheLibraryBecomesMyProfilePhoto() {
        val uid = ouvrirProfil("bibliotheque@example.org")
        rule.touche("🎭 " + ctx.getString(R.string.profile_bibliotheque_avatars))
        rule.attendre("🎭 Bibliothèque d'avatars")
        rule.onAllNodes(hasContentDescription("Avatar")).onFirst().performClick()
        val users = FirebaseFirestore.getInstance().collection("users").document(uid)
        // The first avatar of the library is expected to be stored as a URL ending in avatar_1.png
        // with the alt=media query.
        rule.waitUntil(10_000) { users.get().result.getString("avatarURL")?.endsWith("avatar_1.png?alt=media") == true }
    }

    /**
     * The ToastHorsDuFil shadow is installed for this test so that the unlock toast can be checked
     * through ShadowToast.
     */
    @Test
    @Config(shadows = [ToastHorsDuFil::class])
    fun theEarnedAmbassadorBadgeShowsWithItsShareButton() {
        val uid = ouvrirProfil("ambassadrice@example.org")
        // Five accepted invitations naming this uid as inviter, the five the badge's progress text
        // asks for.
        repeat(5) { BackendStub.donnees.invitations["ambassadrice-$it"] = JSONObject().put("inviterUID", uid).put("status", "accepted") }
        rule.touche(EditTab.SETTINGS.label)
        rule.touche(ctx.getString(R.string.profile_badge_ambassadeur))
        rule.attendre("📤 Partager mon badge")
        // The main looper is idled on every poll so that a toast posted to it is shown before
        // ShadowToast is asked.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.showedToast("🏆 Badge Ambassadeur débloqué !") }
    }

    @Test
    fun aCommunityJoinedByItsCodeFromTheSettingsIsHiddenThenLeft() {
        // The community maps the word "bande" to "Promo" and is joined only through its joinCode.
        FirebaseFirestore.getInstance().collection("communities").document("bde-quiz").set(mapOf("name" to "BDE Quiz", "type" to "bde",
            "accentColor" to "#FF6B6B", "vocabulary" to mapOf("bande" to "Promo"), "joinCode" to "QUIZ2026"))
        val uid = ouvrirProfil("communaute@example.org")
        rule.touche(EditTab.SETTINGS.label)
        rule.touche("🏛️ " + ctx.getString(R.string.community_screens_rejoindre_une_communaute))
        rule.saisir("CODE COMMUNAUTÉ", "QUIZ2026")
        rule.touche(ctx.getString(R.string.community_screens_rejoindre))
        rule.attendre("Commencer →")
        rule.touche("Commencer →")
        rule.attendre("🏛️ BDE Quiz")
        assertEquals("Promo", CommunityManager.vocab("bande"))
        // The switch is the toggleable node whose parent holds the community view label; it is
        // scrolled into view before the click.
        rule.onNode(isToggleable() and hasParent(hasAnyDescendant(hasText(ctx.getString(R.string.community_vue))))).performScrollTo().performClick()
        assertFalse(CommunityManager.showCommunityView)
        // With the community view off, vocab stops returning the community's own word.
        assertTrue(CommunityManager.vocab("bande") != "Promo")
        rule.touche(ctx.getString(R.string.community_quitter))
        rule.attendre("🏛️ " + ctx.getString(R.string.community_screens_rejoindre_une_communaute))
        // Leaving removes communityId from the user document, so get returns null.
        assertEquals(null, FirebaseFirestore.getInstance().collection("users").document(uid).get().result.get("communityId"))
        // CommunityManager's view setting is not reset by fin, so it is switched back on here for
        // later tests.
        CommunityManager.definirVueCommunaute(ctx, true)
    }

    @Test
    fun anUnknownCommunityCodeIsToldByTheServersMessage() {
        ouvrirProfil("code-inconnu@example.org")
        rule.touche(EditTab.SETTINGS.label)
        rule.touche("🏛️ " + ctx.getString(R.string.community_screens_rejoindre_une_communaute))
        rule.saisir("CODE COMMUNAUTÉ", "NOPE2026")
        rule.touche(ctx.getString(R.string.community_screens_rejoindre))
        // The error shown is the server's own English message.
        rule.attendre("Unknown community code")
    }

    @Test
    fun theDebugFlagsTurnTheAppLockOnForTheNextStart() {
        ouvrirProfil("verrou@example.org")
        rule.touche(EditTab.SETTINGS.label)
        rule.touche("DEBUG FLAGS")
        rule.attendre("INTELLIGENCE ARTIFICIELLE")
        // filterToOne throws unless exactly one scrollable node has a descendant containing
        // "key=", which picks the flags list.
        rule.onAllNodes(hasScrollToNodeAction()).filterToOne(hasAnyDescendant(hasText("key=", substring = true)))
            .performScrollToNode(hasText(FeatureFlags.Flag.APP_LOCK.label))
        rule.onNode(isToggleable() and hasParent(hasAnyDescendant(hasText(FeatureFlags.Flag.APP_LOCK.label)))).performClick()
        // Recreating the activity stands for the next start, when the lock is applied.
        rule.activityRule.scenario.recreate()
        rule.attendre("Deverrouiller")
    }

    @Test
    fun aPinSetInTheSettingsLocksTheNextStartUntilItIsTyped() {
        ouvrirProfil("pin@example.org")
        rule.touche(EditTab.SETTINGS.label)
        rule.saisir("Code PIN", "4321")
        rule.touche("🔒 Définir le code PIN")
        rule.activityRule.scenario.recreate()
        rule.attendre("Deverrouiller")
        // A wrong PIN is tried first and must be refused; only the PIN set earlier reaches the
        // Potes tab.
        rule.saisir("Code PIN", "1234")
        rule.touche("Deverrouiller")
        rule.attendre("Code PIN incorrect")
        rule.saisir("Code PIN", "4321")
        rule.touche("Deverrouiller")
        rule.attendre(Tab.Potes.label)
    }

    @Test
    fun revokingSessionsSignsOutEverywhere() {
        val uid = ouvrirProfil("revoque@example.org")
        rule.touche(EditTab.SETTINGS.label)
        rule.touche(ctx.getString(R.string.securite_deconnecter_appareils))
        rule.touche(ctx.getString(R.string.confirm))
        deconnecte()
        // Revoking is recorded on the stub's account as a sessionsRevoqueesLe field.
        assertTrue(BackendStub.donnees.compteDe(uid).has("sessionsRevoqueesLe"))
    }

    @Test
    fun deletingTheAccountErasesItServerSideAndSignsOut() {
        val uid = ouvrirProfil("efface@example.org")
        rule.touche(EditTab.SETTINGS.label)
        rule.touche(ctx.getString(R.string.profile_supprimer_le_compte))
        rule.attendre(ctx.getString(R.string.profile_cette_action_est_irreversible))
        rule.touche(ctx.getString(R.string.confirm))
        deconnecte()
        // The stub keeps the uids of accounts deleted through it.
        assertTrue(uid in BackendStub.donnees.supprimes)
        assertFalse(rule.screenTexts().contains(Tab.Potes.label))
        // The account is gone: its e-mail and password no longer sign in.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("efface@example.org", "secret-123").isSuccessful)
    }
}

/** The onboarding checklist's rules, on its stored state. */
@RunWith(RobolectricTestRunner::class)
class OnboardingManagerTest {

    @Test
    fun progressNextStepCompletionAndDismissal() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val m = OnboardingManager(ctx)
        // A fresh manager has only one of its five steps done: 1/5 = 0.2.
        assertEquals(0.2f, m.progress, 0.001f)
        assertEquals("band", m.nextStep?.id)
        m.syncWithApp(hasBand = true, hasEvent = true, hasInvite = false, hasPoll = false)
        // band was already marked by syncWithApp, so completing it again adds nothing: account,
        // band and event make 3/5 = 0.6.
        m.complete("band")
        assertEquals(0.6f, m.progress, 0.001f)
        // event is already done, so the next step is invite.
        assertEquals("invite", m.nextStep?.id)
        assertFalse(m.isComplete())
        m.complete("invite"); m.complete("poll")
        assertTrue(m.isComplete())
        // With every step done there is no next step.
        assertEquals(null, m.nextStep)
        m.dismiss()
        // A new manager on the same context reads back the dismissal and completed ids, so both
        // are persisted, not held in memory.
        val relu = OnboardingManager(ctx)
        assertTrue(relu.isDismissed)
        assertEquals(setOf("account", "band", "event", "invite", "poll"), relu.completedIds)
    }
}
