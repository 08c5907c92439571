/*
 * Drives the app under Robolectric through its launcher rule to check status, the shop, weekly
 * challenges, evening and event games, petals and Mode Fantôme, as a user reaches each one. Each
 * UI test first calls connecter, which creates a fresh account, writes its user document and a
 * one-member band, then waits for the main tabs before tapping through screens. Outcomes are read
 * back from Firestore, from the backend's stored data or from on-screen text. The last three tests
 * call the plan, petal-layout and role-dealing functions directly, with no screen involved.
 */
package fr.fendaro.togezer.jeux

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.data.spots.SavedPlace
import fr.fendaro.togezer.data.spots.SpotsRepository
import fr.fendaro.togezer.features.games.GameCatalog
import fr.fendaro.togezer.features.games.GameDef
import fr.fendaro.togezer.features.games.GameManager
import fr.fendaro.togezer.features.games.GamePlayer
import fr.fendaro.togezer.features.games.SOIREE_GAMES
import fr.fendaro.togezer.features.games.Team
import fr.fendaro.togezer.features.games.distribuerRolesSoiree
import fr.fendaro.togezer.features.petals.Petal
import fr.fendaro.togezer.features.petals.listCenterFor
import fr.fendaro.togezer.features.petals.PetalOption
import fr.fendaro.togezer.features.petals.PetalsInputMode
import fr.fendaro.togezer.features.petals.PetalsPreferencesStore
import fr.fendaro.togezer.features.plans.PlansAction
import fr.fendaro.togezer.features.plans.planDesPetales
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.toucher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub
import stubs.driver.launcherRule
import stubs.driver.screenTexts
import androidx.compose.ui.test.onLast
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import java.util.Date

/** Status, games, challenges, petals and Mode Fantôme, each reached from where the app opens it. */
@RunWith(RobolectricTestRunner::class)
class JeuxRecompensesTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * True when the first configured locale is English; the petals test uses it to pick "Tonight"
     * over "Ce soir".
     */
    private val en get() = ctx.resources.configuration.locales[0].language == "en"

    @After
    fun fin() {
        // Signing out after every test keeps one test's account from carrying into the next; each
        // test signs up again in connecter.
        FirebaseAuth.getInstance().signOut()
        // The event tests request openings through OuverturesDemandees.ouvrirEvenement; oublier is
        // called after each test so one test's request does not reach the next.
        OuverturesDemandees.oublier()
    }

    private fun connecter(email: String): String {
        // The task's result is read without waiting, so this depends on sign-up being complete
        // when the call returns; every test passes its own email, so no address is registered
        // twice.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123").result.user!!.uid
        // Writes the profile fields the app reads for the signed-in user.
        db.collection("users").document(uid).set(mapOf("uid" to uid, "email" to email, "firstName" to "Léa", "lastName" to "Roux"))
        // The band id is "bande-" plus the uid, so each account owns its own band; later steps tap
        // "Les Loutres" and an event's bandeID points back to it.
        db.collection("groups").document("bande-$uid").set(mapOf("name" to "Les Loutres", "emoji" to "🦦", "memberUIDs" to listOf(uid),
            "membersCount" to 1, "ownerUID" to uid))
        // Waiting for the Potes tab label means the signed-in shell is on screen before the caller
        // taps anything.
        rule.attendre(Tab.Potes.label)
        return uid
    }

    private fun profil() {
        // The profile button is found by its test tag rather than by text.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, "Barre.btn.profil")).performClick()
        rule.attendre(ctx.getString(R.string.profile_votre_profil))
    }

    private fun nouveauPlan(entree: String) {
        // Both plan flows start from the same Nouveau action; the entry label picks petals or Mode
        // Fantôme.
        rule.toucher(PlansAction.NOUVEAU.label)
        rule.toucher(entree)
    }

    @Test
    fun aMoodPickedInTheProfileBecomesMyStatus() {
        val uid = connecter("statut-humeur@example.org")
        profil()
        rule.toucher(ctx.getString(R.string.profile_mon_statut))
        rule.toucher("😎 Cool")
        // Polls Firestore for up to 10 s until the mood id lands, and only then checks the text
        // written beside it.
        rule.waitUntil(10_000) { db.collection("users").document(uid).get().result?.getString("statusMoodID") == "cool" }
        assertEquals("Cool", db.collection("users").document(uid).get().result?.getString("statusText"))
    }

    @Test
    fun aPresetOfTheStatusSheetFoldsTheCustomEntryAndBecomesMyStatus() {
        val uid = connecter("statut-preset@example.org")
        profil()
        rule.toucher(ctx.getString(R.string.profile_mon_statut))
        // Matches the sheet's outermost scroll container: scrollable, inside a dialog, and not
        // nested in another scrollable, which leaves out inner scrollers such as the emoji grid.
        val feuille = hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())
        rule.onNode(feuille).performScrollToNode(hasText("Statut personnalisé", substring = true))
        rule.toucher("Statut personnalisé")
        // The custom entry opens on its emoji grid (🍕 is one of its cells); a preset fills the status and folds it.
        rule.attendre("🍕")
        // Several nodes can read "Pause café", so the first one is chosen and its click action is
        // invoked.
        rule.onAllNodes(hasText("Pause café")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // Waits for the 🍕 cell to disappear, which shows that the custom entry folded.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("🍕")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(feuille).performScrollToNode(hasText("Définir mon statut"))
        rule.onAllNodes(hasText("Définir mon statut")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { db.collection("users").document(uid).get().result?.getString("statusText") == "Pause café" }
    }

    @Test
    fun giftCardsOpenFromTheShopAndAnUnpaidCardIsRefused() {
        connecter("cartes-cadeaux@example.org")
        // The points button in the top bar opens the shop by its test tag.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, "TogezerTopBar.btn.points")).performClick()
        rule.toucher("🎁 Cartes cadeaux")
        rule.toucher("Cinéma")
        rule.toucher("Obtenir")
        rule.attendre("⚠️ Erreur")
    }

    @Test
    fun aChallengePointsTileIsCompletedOnTheServer() {
        val uid = connecter("defis-semaine@example.org")
        profil()
        rule.toucher(ctx.getString(R.string.profile_defis_semaine))
        rule.attendre("pts")
        // The regex must match the whole text, so "+50" passes while "+50 pts" or "50" would not.
        val tuile = SemanticsMatcher("+N pts") { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\+\\d+").matches(it.text) } == true }
        rule.waitUntil(10_000) { rule.onAllNodes(tuile, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The profile behind shows its checklist's "+50": the challenge tiles come last.
        rule.onAllNodes(tuile, useUnmergedTree = true).onLast().apply { runCatching { performScrollTo() } }.performClick()
        // A record under defis/<uid> in the backend's data shows that the completion reached the
        // server, not just the screen.
        rule.waitUntil(10_000) { BackendStub.donnees.liste("defis/$uid").isNotEmpty() }
        rule.attendre("✅")
    }

    @Test
    fun anEveningGameDealsRolesToThePlayersOnOnePhone() {
        connecter("jeux-soiree@example.org")
        rule.toucher(Tab.Spots.label)
        rule.toucher(ctx.getString(R.string.game_screens_android_jeux_en_soiree))
        rule.toucher("Spyfall")
        listOf("Ana", "Bob", "Cyd").forEach { nom ->
            rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onFirst().performTextInput(nom)
            rule.onAllNodes(hasText("+"), useUnmergedTree = true).onFirst().performClick()
            rule.attendre(nom)
        }
        rule.toucher(ctx.getString(R.string.game_screens_android_distribuer_les_roles_players_size_joueurs))
        rule.toucher("👁 Ana")
        // "Ana : " is the start of the line that reveals Ana's role.
        rule.attendre("Ana : ")
        rule.toucher("OK")
        rule.toucher(ctx.getString(R.string.game_screens_android_commencer_la_partie))
        rule.attendre(ctx.getString(R.string.game_screens_android_eliminer))
    }

    @Test
    fun anEventGameOpensTheStorytellerOrALobbyMastered() {
        val uid = connecter("jeu-evenement@example.org")
        // The event is dated 86,400,000 ms (24 h) ahead, with the signed-in user as organizer and
        // sole participant.
        db.collection("events").document("jeu-evt").set(mapOf("title" to "Soirée jeux", "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)),
            "organizerFirebaseUID" to uid, "organizerName" to "Léa", "participantUIDs" to listOf(uid),
            "participants" to listOf(mapOf("name" to "Léa", "firebaseUID" to uid, "rsvp" to "yes"))))
        OuverturesDemandees.ouvrirEvenement("jeu-evt")
        rule.attendre("Soirée jeux")
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction()))
            .performScrollToNode(hasText("🎲", substring = true))
        rule.toucher("🎲 " + ctx.getString(R.string.games_lancer_un_jeu))
        // onLast picks the most recently opened list, the game picker, rather than the event sheet
        // beneath it.
        rule.onAllNodes(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).onLast().performScrollToNode(hasText("Blood on the Clocktower"))
        rule.toucher("Blood on the Clocktower")
        rule.attendre(ctx.getString(R.string.botcgame_ajouter_les_joueurs))
        // Two players may share a name: executing one kills that one alone.
        listOf("Léa", "Léa", "Hugo", "Zoé", "Tom", "Max").forEach { nom ->
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(nom)
            rule.onAllNodes(hasText("+"), useUnmergedTree = true).onFirst().performClick()
        }
        // "(6 joueurs)" shows that both "Léa" entries were kept as separate players.
        rule.toucher("(6 joueurs)")
        // Roles are picked one per player, in the order the players were added, through each
        // "Choisir…" picker.
        listOf("Lavandière", "Bibliothécaire", "Empathe", "Enquêteur", "Chef", "Imp").forEach { role ->
            rule.toucher("Choisir…")
            rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(role))
            rule.onNode(hasText(role) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        }
        rule.toucher(ctx.getString(R.string.botcgame_premiere_nuit))
        rule.toucher("Passer au jour 1")
        rule.toucher(ctx.getString(R.string.botcgame_executer))
        // One dead and five alive after the execution shows that only one of the two players named
        // Léa was killed.
        rule.attendre("Morts (1)")
        rule.attendre("Vivants (5)")
        rule.toucher(ctx.getString(R.string.happening_retour))
        rule.toucher("Loup-Garou")
        rule.attendre(ctx.getString(R.string.games_mj))
        rule.attendre(ctx.getString(R.string.androidgamesbatch_lancer_la_partie))
        // single() fails unless exactly one game document exists for the event; the organizer must
        // be its master.
        val partie = db.collection("games").whereEqualTo("eventId", "jeu-evt").get().result!!.documents.single()
        assertEquals(uid, partie.getString("masterUID"))
        assertEquals("loup_garou", partie.getString("gameId"))
    }

    @Test
    fun theBandsLeaderboardOpensFromAnEventsGamesWhenItsFlagIsOn() {
        // commit writes the flag synchronously, so it is stored before connecter opens any screen.
        ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE).edit().putBoolean("gamingIRL", true).commit()
        val uid = connecter("jeu-classement@example.org")
        db.collection("events").document("jeu-classement").set(mapOf("title" to "Tournoi", "organizerFirebaseUID" to uid,
            "participantUIDs" to listOf(uid), "bandeID" to "bande-$uid"))
        OuverturesDemandees.ouvrirEvenement("jeu-classement")
        rule.attendre("Tournoi")
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction()))
            .performScrollToNode(hasText("🎲", substring = true))
        rule.toucher("🎲 " + ctx.getString(R.string.games_lancer_un_jeu))
        // A Spyfall launched from the event and played to its end counts for the band.
        rule.onAllNodes(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).onLast().performScrollToNode(hasText("Spyfall"))
        rule.toucher("Spyfall")
        rule.attendre(ctx.getString(R.string.games_mj))
        // The game document is written asynchronously, so the test waits for it before changing
        // it.
        rule.waitUntil(10_000) { db.collection("games").whereEqualTo("eventId", "jeu-classement").get().result!!.documents.isNotEmpty() }
        // Setting phase to "ended" directly stands for a game played to its end, which is what
        // makes it count for the band.
        db.collection("games").whereEqualTo("eventId", "jeu-classement").get().result!!.documents.single().reference.update("phase", "ended")
        rule.toucher(ctx.getString(R.string.games_retour_a_l_evenement))
        rule.toucher("🎲 " + ctx.getString(R.string.games_lancer_un_jeu))
        // The event's band is read after the list opens: the leaderboard's row comes then.
        rule.waitUntil(10_000) { runCatching { rule.onAllNodes(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).onLast().performScrollToNode(hasText("🏆 Classement de la bande")) }.isSuccess }
        rule.toucher("🏆 Classement de la bande")
        rule.attendre("Gaming IRL")
        rule.attendre("🥇")
    }

    @Test
    fun theFourPetalsTappedOpenTheComposerFilledAndTheModeIsKept() {
        connecter("petales-tap@example.org")
        // A place I saved (Spot's places, kept by SpotsRepository) is offered by the "Où" petal.
        SpotsRepository(ctx).ajouterLieu(SavedPlace("parc", "Parc de la Tête d'Or", latitude = 45.7772, longitude = 4.8558, address = "Lyon"))
        nouveauPlan("🌸 " + ctx.getString(R.string.plans_petales))
        rule.toucher("👆")
        rule.toucher("Les Loutres")
        rule.toucher("Moment dehors")
        rule.toucher(if (en) "Tonight" else "Ce soir")
        rule.toucher("Parc de la Tête d'Or")
        // The confetti plays 1.5 s, then the petals give way to the composer titled with the theme.
        rule.waitUntil(10_000) {
            // Each poll advances the main looper by 500 ms, so the 1.5 s confetti runs out within
            // about three polls.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            // Done once the theme title shows and no "〰️" text is left from the petals.
            rule.screenTexts().let { t -> "Moment dehors" in t && t.none { "〰️" in it } }
        }
        // Having used the petals by tapping, the stored input mode must be TAP.
        assertEquals(PetalsInputMode.TAP, PetalsPreferencesStore(ctx).getMode())
    }

    @Test
    fun aFantomeSessionIsLaunchedAnsweredAndResolved() {
        connecter("fantome@example.org")
        nouveauPlan("👻 " + ctx.getString(R.string.plans_mode_fantome))
        rule.toucher("🦦 Les Loutres")
        rule.toucher("Soirée jeux ?")
        rule.toucher("👻 Lancer le Mode Fantôme")
        // The band has one member, so the session expects a single answer.
        rule.attendre("0/1 réponses")
        rule.toucher("Sam. soir")
        rule.toucher("✅ Valider")
        rule.toucher("🪄 Résoudre maintenant")
        rule.attendre("🎉 L'IA a parlé !")
        rule.attendre("samedi soir")
    }

    @Test
    fun petalsGiveTheBandThemeDateAndPlaceOfTheDraft() {
        // The reference day is a Wednesday at 10:00, so "Ce week-end" should resolve three days
        // later to Saturday at 19:00.
        val mercredi = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 10, 0) } // un mercredi
        val d = planDesPetales(mapOf(Petal.WHO to PetalOption("b1", "🦦", "Loutres"), Petal.WHAT to PetalOption("zen", "🧘", "Moment zen"),
            Petal.WHEN to PetalOption("we", "📅", "Ce week-end"), Petal.WHERE to PetalOption("p", "📍", "Parc")), mercredi)
        val quand = Calendar.getInstance().apply { time = d.date }
        // Checks that the band id, theme id, theme label and place label are carried into the
        // draft.
        assertEquals(listOf("b1", "zen", "Moment zen", "Parc"), listOf(d.bandeID, d.theme, d.title, d.placeName))
        assertEquals(listOf(Calendar.SATURDAY, 19, 19), listOf(quand.get(Calendar.DAY_OF_WEEK), quand.get(Calendar.DAY_OF_MONTH), quand.get(Calendar.HOUR_OF_DAY)))
        // The place name must also appear in the draft's "location" block.
        assertEquals("Parc", d.bloc("location")?.values?.get("name"))
    }

    @Test
    fun aPetalsOptionsListIsHitWhereItIsDrawn() {
        // Drawn 200 dp from the board's centre: at density 2, 400 px from the centre of a 680 px board.
        val c = listCenterFor(Petal.WHAT, 680f, 220f, 140f)
        // hypot measures the distance from that centre, which must be 400 px within half a pixel.
        assertEquals(400f, Math.hypot(c.x - 340.0, c.y - 340.0).toFloat(), 0.5f)
    }

    @Test
    fun eveningRolesFollowTheOnlineRulesAndUnknownGamesDealNothing() {
        val joueurs = (1..5).map { GamePlayer("p$it", "J$it") }
        // Five players in Spyfall must give one role ending in "Espion" and four ending in
        // "Civil".
        val roles = distribuerRolesSoiree(SOIREE_GAMES.first { it.id == "spyfall" }, joueurs).map { it.role }
        assertEquals(1, roles.count { it.endsWith("Espion") })
        assertEquals(4, roles.count { it.endsWith("Civil") })
        // A game definition with the id "x", which SOIREE_GAMES does not use, deals an empty role
        // to each of the five players.
        assertEquals(List(5) { "" }, distribuerRolesSoiree(GameDef("x", "X", "X", "❓", 1, 9, "", ""), joueurs).map { it.role })
        // Blood on the Clocktower, dealt many times at 5 and at 8 players: one Imp, no evil role twice.
        for (n in listOf(5, 8)) repeat(30) {
            val mauvais = GameManager.assignRoles(GameCatalog.bloodOnTheClockTower, (1..n).map { "p$it" }).values.filter { it.team == Team.BOTC_EVIL }
            assertEquals(1, mauvais.count { it.id == "imp" })
            // The evil roles equal their own distinct list, so none of them was dealt twice.
            assertEquals(mauvais.distinct(), mauvais)
        }
    }
}
