/*
 * Runs the Potes tab's band and contact features through the whole app under Robolectric, on a
 * phone-sized window. Each test signs in with connecter and seeds Firestore documents,
 * SharedPreferences flags or the stores of BackendStub.donnees. It then drives the screen by test
 * tag or string resource and waits until the resulting write shows up in Firestore, in the stub or
 * on screen. All helpers share one rule: ouvrir reaches a section of the tab, ouvrirMenu and
 * toucher reach a band tool, and bande, noms and drapeaux prepare data before the screen reads it.
 * The backend property is set once before any test, and every test signs out at the end.
 */
package fr.fendaro.togezer.potes

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.map.PresenceService
import fr.fendaro.togezer.spots.connecter
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import stubs.contacts.CarnetAppareil
import stubs.driver.launcherRule
import stubs.driver.screenTexts

/** Les jobs de bande et de contacts de l'onglet Potes, par l'app : panneau, invitations en attente, dissolution, contacts. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the floating buttons above the tabs leave the small default window too little room.
@Config(qualifiers = "w411dp-h891dp")
class PotesBandesTest {

    /**
     * Every helper and test drives this one rule; its activityRule is also used to press back
     * between two band tools.
     */
    @get:Rule val rule = launcherRule()

    companion object {
        // Runs once before any instance of the class is built, so the togezer.backend property
        // already holds the value BackendStub.start() returned when the first rule starts the app.
        @JvmStatic @BeforeClass fun backend() { System.setProperty("togezer.backend", BackendStub.start()) }
    }

    /**
     * A getter, so each use fetches the application context of the test running at that moment
     * rather than one captured when the instance was built.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Also a getter; tests write through it without awaiting, except where the data must exist
     * before the next step.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Waits up to 20 seconds for any node whose text contains texte. It searches the unmerged
     * tree, so text inside a merged button or card still counts. Any failure, timeout included, is
     * rethrown as an AssertionError listing the texts on screen and the latest toast, so a failed
     * run shows what was displayed instead.
     */
    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) = try {
        waitUntil(20_000) { onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { throw AssertionError("« $texte » absent; à l'écran : ${screenTexts()}; toast : ${ShadowToast.getTextOfLatestToast()}", e) }

    /**
     * Same wait by test tag, with 10 seconds and no extra diagnostics on failure.
     */
    private fun AndroidComposeTestRule<*, *>.attendreTag(tag: String) =
        waitUntil(10_000) { onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Taps the first node labelled as the Potes tab, waits for the tab's list, then taps the chip
     * tagged with the section name; for example "GROUPES" taps PotesScreen.section.GROUPES.
     */
    private fun ouvrir(section: String) {
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        rule.attendreTag("PotesScreen.list")
        rule.onNodeWithTag("PotesScreen.section.$section").performClick()
    }

    /**
     * Writes the group document with the given members, membersCount set to their number and a
     * fixed emoji; for listOf(uid, "autre-h") membersCount is 2. Keys in extra are added last, so
     * they replace any base key of the same name. The returned Task is not awaited; later waits on
     * the screen cover its arrival.
     */
    private fun bande(id: String, nom: String, membres: List<String>, owner: String, extra: Map<String, Any> = emptyMap()) =
        db.collection("groups").document(id).set(mapOf("name" to nom, "emoji" to "🦔", "memberUIDs" to membres,
            "membersCount" to membres.size, "ownerUID" to owner) + extra)

    /** Les outils à drapeau du menu de bande (config/featureFlags, repris du cache local). */
    private fun drapeaux(vararg cles: String) =
        ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE).edit().apply { cles.forEach { putBoolean(it, true) } }.commit()

    /**
     * Waits for the band menu button, scrolls it into view and opens it, since the band's row may
     * sit below the visible part of the list.
     */
    private fun ouvrirMenu() {
        rule.attendreTag("PotesScreen.btn.bandMenu")
        rule.onNodeWithTag("PotesScreen.btn.bandMenu").performScrollTo().performClick()
    }

    /**
     * attendre matches a substring, but onNodeWithText then needs exactly one node whose whole
     * text equals texte, so the label must be unique and complete on screen.
     */
    private fun toucher(texte: String) {
        rule.attendre(texte)
        rule.onNodeWithText(texte).performScrollTo().performClick()
    }

    /**
     * Unlike bande, each profile write is awaited, so the names exist before the screen first asks
     * for them.
     */
    private fun noms(vararg n: Pair<String, String>) = runBlocking {
        n.forEach { (id, nom) -> db.collection("profilsPublics").document(id).set(mapOf("nom" to nom)).await() }
    }

    /**
     * Signing out after each test lets the next one's connecter start with no user.
     */
    @After fun fin() { FirebaseAuth.getInstance().signOut() }

    /**
     * The owner opens the band's panel, starts dissolution and confirms. The panel then shows the
     * dissolution-period message with the band's name, and the stub's band record holds the
     * owner's uid under dissolution.parUID.
     */
    @Test
    fun theBandPanelStartsTheDissolutionOfMyBand() {
        val uid = rule.connecter("panneau-chef@example.org")
        bande("bande-herissons", "Les Hérissons", listOf(uid, "autre-h"), uid)
        ouvrir("GROUPES")
        rule.attendreTag("Bandes.btn.panneau.bande-herissons")
        rule.onNodeWithTag("Bandes.btn.panneau.bande-herissons").performClick()
        rule.attendreTag("Bande.btn.dissoudre")
        rule.onNodeWithTag("Bande.btn.dissoudre").performClick()
        rule.onNodeWithTag("PanneauBande.btn.dissolutionConfirme").performClick()
        rule.attendre(ctx.getString(R.string.bande_dissoudre_periode, "Les Hérissons"))
        // The dissolution request lands at the backend stub, so the check reads
        // BackendStub.donnees for this band rather than Firestore.
        assertEquals(uid, BackendStub.donnees.bande("bande-herissons")?.optJSONObject("dissolution")?.optString("parUID"))
    }

    /**
     * An actionable bande_dissolution inbox entry gets a "laisser" button keyed by the entry id;
     * tapping it records issue "laissee" on the entry.
     */
    @Test
    fun aMemberLeavesTheDissolvingBandToItsFateFromTheInboxEntry() {
        val uid = rule.connecter("dissolution-membre@example.org")
        val entree = db.collection("users").document(uid).collection("inbox").document("dis-1")
        entree.set(mapOf(
            "type" to "bande_dissolution", "title" to "Les Marmottes", "body" to "Chef veut dissoudre Les Marmottes", "actionable" to true,
            "contextId" to "bande-marmottes", "contextName" to "Les Marmottes", "createdAt" to Timestamp.now(), "updatedAt" to Timestamp.now(),
        ))
        ouvrir("NEWS")
        rule.attendreTag("Inbox.btn.laisser.dis-1")
        rule.onNodeWithTag("Inbox.btn.laisser.dis-1").performScrollTo().performClick()
        // Polls the Firestore entry itself, blocking inside waitUntil for each read, until the
        // choice is saved.
        rule.waitUntil(10_000) { runBlocking { entree.get().await().getString("issue") } == "laissee" }
        // Once the band is left, the entry no longer offers the "reprendre" button.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("Inbox.btn.reprendre.dis-1")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The stub invitation and the band's pendingInvites share the token tok-att, so withdrawing
     * Léa's row in the pending sheet must mark that token cancelled at the stub.
     */
    @Test
    fun withdrawingAPendingInvitationCancelsItsToken() {
        val uid = rule.connecter("attente-chef@example.org")
        BackendStub.donnees.invitations["tok-att"] = JSONObject(mapOf("token" to "tok-att", "inviterUID" to uid, "status" to "pending"))
        bande("bande-castors2", "Les Loirs", listOf(uid), uid, mapOf("pendingCount" to 1,
            "pendingInvites" to listOf(mapOf("contactName" to "Léa", "token" to "tok-att", "channelUsed" to "sms"))))
        ouvrir("GROUPES")
        rule.attendreTag("BandesContent.btn.enAttente.bande-castors2")
        rule.onNodeWithTag("BandesContent.btn.enAttente.bande-castors2").performClick()
        rule.attendreTag("InvitationsEnAttenteSheet.btn.retirer")
        rule.onNodeWithTag("InvitationsEnAttenteSheet.btn.retirer").performClick()
        // The confirm button is tapped right after the withdraw button; the wait below covers the
        // stub write.
        rule.onNodeWithTag("InvitationsEnAttenteSheet.btn.confirmerRetrait").performClick()
        rule.waitUntil(10_000) { BackendStub.donnees.invitations["tok-att"]?.optString("status") == "cancelled" }
    }

    /**
     * Contacts come from CarnetAppareil, installed and filled before sign-in. READ_CONTACTS is
     * granted on the Robolectric shadow so the section can read them.
     */
    @Test
    fun aPhoneContactIsInvitedFromTheContactsSection() {
        CarnetAppareil.installer()
        CarnetAppareil.contacts += CarnetAppareil.Contact("c-77", "Nina", "Perez", emails = listOf("nina.perez@example.org"))
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val uid = rule.connecter("contacts@example.org")
        ouvrir("CONTACTS")
        rule.attendreTag("Contacts.btn.inviter.c-77")
        rule.onNodeWithTag("Contacts.btn.inviter.c-77").performClick()
        rule.waitForIdle()
        // The invitation is matched by inviter and by the contact's first and last names joined
        // with a space: "Nina" and "Perez" give "Nina Perez".
        rule.waitUntil(10_000) {
            BackendStub.donnees.invitations.values.any { it.optString("inviterUID") == uid && it.optString("contactName") == "Nina Perez" }
        }
        // The contact list outlives this test, so it is emptied for the tests that follow.
        CarnetAppareil.contacts.clear()
    }

    /**
     * The salon and voicemail entries appear in the menu only with their flags, so drapeaux runs
     * before sign-in and before the screen opens.
     */
    @Test
    fun theBandMenuOpensTheSalonAndTheVoicemailOfThatBand() {
        drapeaux("virtualSalon", "bandVoicemail")
        val uid = rule.connecter("salon@example.org")
        bande("bande-lynx", "Les Lynx", listOf(uid), uid)
        ouvrir("GROUPES")
        // Opens the band menu, waits for the label of the string resource entree, then scrolls to
        // it and taps it.
        fun menu(entree: Int) {
            rule.attendreTag("PotesScreen.btn.bandMenu")
            rule.onNodeWithTag("PotesScreen.btn.bandMenu").performScrollTo().performClick()
            rule.attendre(ctx.getString(entree))
            rule.onNodeWithText(ctx.getString(entree)).performScrollTo().performClick()
        }
        // A chat longer than fifty messages shows its latest fifty.
        (1..55).forEach { i ->
            db.collection("salons").document("bande-lynx").collection("chat").document("m$i")
                .set(mapOf("name" to "Léa", "text" to "msg-%02d".format(i), "createdAt" to Timestamp(Date(1_000_000L * i))))
        }
        // Messages m1 to m55 were written with createdAt at i × 1,000,000 ms, so their order
        // follows i and their texts run from msg-01 to msg-55.
        menu(R.string.salon_ouvrir)
        rule.attendre("🥽 Les Lynx")
        rule.onNodeWithText("Chat").performClick()
        // The latest fifty are msg-06 to msg-55, so msg-55 must appear while msg-05, the newest of
        // the five left out, must not.
        rule.attendre("msg-55")
        assertTrue(rule.onAllNodes(hasText("msg-05", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        // Opening the salon also records the signed-in user in the salon's members collection.
        rule.waitUntil(10_000) { runBlocking { db.collection("salons").document("bande-lynx").collection("members").document(uid).get().await().exists() } }
        // Back closes the salon and returns to the band list so the menu can be opened again.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        menu(R.string.potes_voicemail_title)
        // The voicemail screen shows the band's name in capitals.
        rule.attendre("LES LYNX")
    }

    /**
     * The menu's entry for bringing an event opens the express dialog for the band. Accepting it
     * saves an event whose bandeID is the band and whose title is the band's name.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp") // the express dialog never lets Compose idle at the phone size under Robolectric
    fun anExpressEventFromTheBandMenuIsSavedForTheBand() {
        val uid = rule.connecter("express@example.org")
        bande("bande-ours", "Les Ours", listOf(uid), uid)
        ouvrir("GROUPES")
        rule.attendreTag("PotesScreen.btn.bandMenu")
        rule.onNodeWithTag("PotesScreen.btn.bandMenu").performScrollTo().performClick()
        rule.attendre(ctx.getString(R.string.bande_menu_apporter_evenement))
        rule.onNodeWithText(ctx.getString(R.string.bande_menu_apporter_evenement)).performClick()
        rule.attendreTag("PotesScreen.express.ok")
        rule.onNodeWithTag("PotesScreen.express.ok").performClick()
        // waitForIdle lets the dialog's click settle before the Firestore query starts polling.
        rule.waitForIdle()
        rule.waitUntil(10_000) {
            runBlocking { db.collection("events").whereEqualTo("bandeID", "bande-ours").get().await() }.documents.any { it.getString("title") == "Les Ours" }
        }
    }

    /**
     * The organism card in a band row opens that band's organism screen, recognised by its BPM
     * label and the band's name.
     */
    @Test
    fun theOrganismCardOfABandRowOpensThatBandsOrganism() {
        val uid = rule.connecter("organisme@example.org")
        bande("bande-faucons", "Les Faucons", listOf(uid), uid)
        ouvrir("GROUPES")
        rule.attendre(ctx.getString(R.string.potes_organism_title))
        rule.onNodeWithText(ctx.getString(R.string.potes_organism_title)).performScrollTo().performClick()
        rule.attendre("BPM")
        // Opening the screen also sends ai_feature points for the user to the stub; the check
        // below reads that list inside synchronized(BackendStub.donnees).
        rule.attendre("Les Faucons")
        // Opening it declares its AI feature points to the server.
        rule.waitUntil(10_000) { synchronized(BackendStub.donnees) { BackendStub.donnees.points[uid].orEmpty().any { it.optString("action") == "ai_feature" } } }
    }

    /**
     * With actif false and only nfcTag and djMode flagged, the menu leaves out invite, the link
     * entry and the salon, yet still opens the NFC tag and DJ mode tools.
     */
    @Test
    fun anInactiveBandsMenuLeavesOutInviteAndOpensItsNfcTagAndDjModeWhenFlagged() {
        drapeaux("nfcTag", "djMode")
        val uid = rule.connecter("menu-inactive@example.org")
        bande("bande-pies", "Les Pies", listOf(uid), uid, mapOf("actif" to false))
        ouvrir("GROUPES")
        ouvrirMenu()
        // Waiting for the social graph entry shows the menu is open; without it the absence checks
        // below would also pass on a closed menu.
        rule.attendre(ctx.getString(R.string.potes_graphe_title))
        // Bande inactive : ni inviter ni lien ; salon sans son drapeau : absent.
        for (absent in listOf(R.string.bande_menu_inviter, R.string.potes_alliances_title, R.string.salon_ouvrir)) {
            assertTrue(rule.onAllNodesWithText(ctx.getString(absent)).fetchSemanticsNodes().isEmpty())
        }
        // The NFC tool shows a join prompt carrying the band's name.
        toucher("Tag NFC")
        rule.attendre("Scanne pour rejoindre")
        rule.attendre("Les Pies")
        // Back returns to the band list, so the menu must be reopened for the next tool.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ouvrirMenu()
        toucher("DJ Mode")
        rule.attendre("🔊 DJ Mode")
    }

    /**
     * A deactivated band's panel offers reactivation to its owner; after confirming, the group
     * document's actif field must read true.
     */
    @Test
    fun theOwnerBringsADeactivatedBandBackFromItsPanel() {
        val uid = rule.connecter("reactiver@example.org")
        bande("bande-geais", "Les Geais", listOf(uid), uid, mapOf("actif" to false))
        ouvrir("GROUPES")
        rule.attendreTag("Bandes.btn.panneau.bande-geais")
        rule.onNodeWithTag("Bandes.btn.panneau.bande-geais").performClick()
        rule.attendreTag("PanneauBande.btn.reactiver")
        rule.onNodeWithTag("PanneauBande.btn.reactiver").performClick()
        rule.attendreTag("PanneauBande.btn.reactiverConfirme")
        rule.onNodeWithTag("PanneauBande.btn.reactiverConfirme").performClick()
        rule.waitUntil(10_000) { runBlocking { db.collection("groups").document("bande-geais").get().await().getBoolean("actif") } == true }
    }

    /**
     * The souvenirs story covers the band's plans, photos, messages, favourite place, top
     * organiser and longest weekly streak for the current year.
     */
    @Test
    fun theBandMenusSouvenirsUnrollsTheYearOfThatBand() {
        val uid = rule.connecter("souvenirs@example.org")
        bande("bande-souvenirs", "Les Castors", listOf(uid), uid)
        // Day 10 of the current year at the current time of day; adding at most four weeks keeps
        // every event in the year checked in the heading below.
        val debut = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, 10) }.timeInMillis
        // Semaines 0, 1 et 3 : la plus longue suite est de 2 ; le plan annulé ne compte pas.
        listOf(0, 1, 3, 4).forEach { s ->
            db.collection("events").document("ev-castors-$s").set(mapOf("bandeID" to "bande-souvenirs", "date" to Timestamp(Date(debut + s * 7 * 86_400_000L)),
                "placeName" to if (s == 0) "Parc" else "Chez Léa", "organizerName" to "Léa", "photoURLs" to listOf("p$s"), "isCancelled" to (s == 4)))
        }
        // One message keyed band:bande-souvenirs, with the user in its audience, gives the "1
        // messages" card.
        db.collection("tchatgzMessages").document("m-castors").set(mapOf("contextKey" to "band:bande-souvenirs", "audienceUIDs" to listOf(uid), "sentAt" to Timestamp.now()))
        ouvrir("GROUPES")
        ouvrirMenu()
        toucher(ctx.getString(R.string.bande_menu_souvenirs))
        // Only weeks 0, 1 and 3 count, because week 4 is cancelled. That gives 3 plans and 3
        // photos, one per event, and "Chez Léa" at weeks 1 and 3 beats "Parc" at week 0.
        rule.attendre("3 plans ensemble en ${Calendar.getInstance().get(Calendar.YEAR)}")
        // Each tap on the continue prompt moves to the next card, which must show the next line in
        // this order.
        listOf("3 photos de souvenirs", "1 messages échangés", "Lieu préféré : Chez Léa", "MVP organisateur : Léa", "2 semaines d'affilée avec un plan").forEach {
            rule.onNodeWithText("Tap pour continuer →").performClick()
            rule.attendre(it)
        }
    }

    /**
     * The new-band sheet takes a name; the created group must list the user in memberUIDs and then
     * appear in the band list.
     */
    @Test
    fun aNewBandIsCreatedFromTheBandsSection() {
        val uid = rule.connecter("nouvelle-bande@example.org")
        ouvrir("GROUPES")
        rule.attendreTag("PotesScreen.btn.nouvelleBande")
        rule.onNodeWithTag("PotesScreen.btn.nouvelleBande").performClick()
        // The sheet's name field is found by its set-text action, after waiting until the sheet
        // offers one.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Les Zèbres")
        // Le bouton est sous le pli de la feuille à moitié ouverte : son action est appelée directement.
        rule.onNodeWithText("Créer la bande").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) {
            runBlocking { db.collection("groups").whereArrayContains("memberUIDs", uid).get().await() }.documents.any { it.getString("name") == "Les Zèbres" }
        }
        rule.attendre("Les Zèbres")
    }

    /** A band asked for while the Potes tab is open (one just created in words, joined by link) opens its panel there. */
    @Test
    fun aBandAskedForOnThePotesTabOpensItsPanel() {
        val uid = rule.connecter("bande-demandee@example.org")
        bande("bande-hiboux", "Des Hiboux", listOf(uid), uid)
        ouvrir("GROUPES")
        rule.attendreTag("Bandes.btn.panneau.bande-hiboux")
        // The request is made only once the band's row is visible, so the tab is open when it
        // arrives. waitForIdle lets it reach the screen before the panel is awaited.
        OuverturesDemandees.ouvrirBande("bande-hiboux")
        rule.waitForIdle()
        rule.attendreTag("Bande.screen.main")
    }

    /** The band's weather reads the positions where the app publishes them, each member's own weather. */
    @Test
    fun theBandWeatherShowsAMemberWhoSharesTheirPosition() {
        val uid = rule.connecter("meteo-bande@example.org")
        bande("bande-mouettes", "Les Mouettes", listOf(uid, "noe-uid"), uid)
        // The names are awaited so the weather list can label Noé by name.
        noms(uid to "Maëlle", "noe-uid" to "Noé")
        runBlocking {
            // The user's own position goes through PresenceService, while Noé's presence document
            // is written directly.
            PresenceService.publishMyPosition(69.65, 18.96)
            db.collection("presences").document("noe-uid").set(mapOf("latitude" to 43.2965, "longitude" to 5.3698, "displayName" to "Noé")).await()
        }
        // Tromsø and Marseille never share a temperature, and neither is the top bar's Paris for both.
        val temps = listOf(69.65 to 18.96, 43.2965 to 5.3698).map { (lat, lon) ->
            runBlocking { TogezerApi.get("/api/weather?lat=$lat&lon=$lon").getOrThrow() }.getDouble("temp").toInt()
        }
        ouvrir("GROUPES")
        ouvrirMenu()
        toucher(ctx.getString(R.string.bandweather_title))
        rule.attendre("Noé")
        // Each value in temps was read from the weather endpoint and cut to its integer part by
        // toInt, so a reading of 12.7 is looked for as "12°C"; both temperatures must appear.
        temps.forEach { t -> rule.waitUntil(10_000) { rule.onAllNodes(hasText("$t°C"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
    }

    /**
     * The social graph's outing button opens the same express dialog, and any event saved with the
     * band's bandeID passes.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp") // the express dialog never lets Compose idle at the phone size under Robolectric
    fun theSocialGraphsOutingButtonOrganisesAnOutingForThatBand() {
        val uid = rule.connecter("graphe-sortie@example.org")
        bande("bande-cerfs", "Les Cerfs", listOf(uid), uid)
        ouvrir("GROUPES")
        ouvrirMenu()
        toucher(ctx.getString(R.string.potes_graphe_title))
        toucher("Organiser une sortie")
        rule.attendreTag("PotesScreen.express.ok")
        rule.onNodeWithTag("PotesScreen.express.ok").performClick()
        rule.waitUntil(10_000) {
            runBlocking { db.collection("events").whereEqualTo("bandeID", "bande-cerfs").get().await() }.documents.isNotEmpty()
        }
    }

    /**
     * The activity tool lists the band's events, here its single seeded event; the affinity tool's
     * title is followed by " · " and the band's name.
     */
    @Test
    fun theBandMenuOpensThatBandsActivityAndAffinities() {
        val uid = rule.connecter("activite@example.org")
        bande("bande-lions", "Les Lions", listOf(uid), uid)
        db.collection("events").document("ev-lions").set(mapOf("title" to "Pique-nique des Lions", "bandeID" to "bande-lions",
            "organizerName" to "Moi", "createdAt" to Timestamp.now()))
        ouvrir("GROUPES")
        ouvrirMenu()
        toucher(ctx.getString(R.string.potes_activity_title))
        rule.attendre("Pique-nique des Lions")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ouvrirMenu()
        toucher(ctx.getString(R.string.potes_086_affinity_title))
        rule.attendre("${ctx.getString(R.string.potes_086_affinity_title)} · Les Lions")
    }
    /**
     * Availability saves one slot document per user under the band. The mood card, shown with the
     * bandMood flag, saves a weekendMood document tied to the band.
     */
    @Test
    fun theBandMenuOpensAvailabilityAndTheMoodCardTheWeekendMood() {
        val uid = rule.connecter("dispo-mood@example.org")
        drapeaux("bandMood")
        bande("bande-loirs", "Les Loirs", listOf(uid), uid)
        ouvrir("GROUPES")
        ouvrirMenu()
        toucher(ctx.getString(R.string.availability_title))
        rule.attendre("✓")
        // Taps the first ✓ on screen; the check below only needs the user's slot document to
        // exist.
        rule.onAllNodesWithText("✓").onFirst().performClick()
        rule.waitUntil(10_000) { runBlocking { db.collection("bandAvailability").document("bande-loirs").collection("slots").document(uid).get().await() }.exists() }
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.attendreTag("PotesScreen.btn.bandMood")
        rule.onNodeWithTag("PotesScreen.btn.bandMood").performScrollTo().performClick()
        toucher("🥳")
        rule.waitUntil(10_000) { runBlocking { db.collection("weekendMood").whereEqualTo("bandIds", "bande-loirs").get().await() }.documents.isNotEmpty() }
    }

    /**
     * Adding a word writes one document under the band's lexique collection; voting on it shows "👍
     * 1" and stores the voter in upvotes.
     */
    @Test
    fun theBandLexiqueAddsAWordAndCountsItsVotes() {
        val uid = rule.connecter("lexique@example.org")
        bande("bande-lynx", "Les Lynx", listOf(uid), uid)
        ouvrir("GROUPES")
        ouvrirMenu()
        toucher(ctx.getString(R.string.lexique_fiche_title))
        rule.attendre(ctx.getString(R.string.lovablefeatures_ajoute_le_premier_mot))
        rule.onNodeWithTag("Lexique.mot").performTextInput("Tartiflette")
        rule.onNodeWithTag("Lexique.definition").performTextInput("Le plat du dimanche")
        // The add button sits below the fields in the scrolling tool list, so the list is scrolled
        // to it first; the vote button, tagged with the word itself, is reached the same way.
        rule.onNodeWithTag("BandeOutil.liste").performScrollToNode(hasTestTag("Lexique.ajouter"))
        rule.onNodeWithTag("Lexique.ajouter").performClick()
        val lexique = db.collection("groups").document("bande-lynx").collection("lexique")
        rule.waitUntil(10_000) { runBlocking { lexique.get().await() }.documents.isNotEmpty() }
        rule.onNodeWithTag("BandeOutil.liste").performScrollToNode(hasTestTag("Lexique.vote.Tartiflette"))
        rule.onNodeWithTag("Lexique.vote.Tartiflette").performClick()
        rule.attendre("👍 1")
        // single() also fails if more than one word document was saved.
        assertEquals(listOf(uid), runBlocking { lexique.get().await() }.documents.single().get("upvotes"))
    }

    /**
     * The members are listed as jules-r, kim-r, then the user, so a new monthly rotation starts at
     * Jules, and touching it passes the turn to Kim, the next member.
     */
    @Test
    fun aRotationOfTheBandPassesToTheNextMemberWhenTouched() {
        val uid = rule.connecter("rotation@example.org")
        noms("jules-r" to "Jules", "kim-r" to "Kim")
        bande("bande-ours", "Les Ours", listOf("jules-r", "kim-r", uid), uid)
        ouvrir("GROUPES")
        // Waits until the app's profile cache holds Kim's name before the rotation is built from
        // the members.
        rule.waitUntil(10_000) { ProfilsPublics.nomEnCache("kim-r") != null }
        ouvrirMenu()
        toucher(ctx.getString(R.string.rotation_title))
        rule.onNodeWithTag("Rotation.titre").performTextInput("Vaisselle")
        toucher("Chaque mois")
        rule.onNodeWithTag("Rotation.creer").performClick()
        rule.attendre("👉 Jules · Chaque mois")
        rule.onNodeWithTag("Rotation.Vaisselle").performClick()
        rule.attendre("👉 Kim")
    }

    /**
     * The "Qui est le plus…" template launches a poll titled "Qui est le plus en retard ?" whose
     * options include the other members' names. containsAll lets further options be present as
     * well.
     */
    @Test
    fun aFunPollOfTheBandIsLaunchedWithItsMembersAsOptions() {
        val uid = rule.connecter("sondage-fun@example.org")
        noms("max-f" to "Max", "nina-f" to "Nina")
        bande("bande-pumas", "Les Pumas", listOf("max-f", "nina-f", uid), uid)
        ouvrir("GROUPES")
        rule.waitUntil(10_000) { ProfilsPublics.nomEnCache("nina-f") != null }
        ouvrirMenu()
        toucher(ctx.getString(R.string.funpoll_title))
        // Both the template and the launch button may lie below the visible part of the tool list,
        // so each is scrolled to first.
        rule.onNodeWithTag("BandeOutil.liste").performScrollToNode(hasText("🏆 Qui est le plus…"))
        rule.onNodeWithText("🏆 Qui est le plus…").performClick()
        rule.onNodeWithTag("BandeOutil.liste").performScrollToNode(hasTestTag("FunPoll.lancer"))
        rule.onNodeWithTag("FunPoll.lancer").performClick()
        val sondages = db.collection("quickPolls").whereEqualTo("bandId", "bande-pumas")
        rule.waitUntil(10_000) { runBlocking { sondages.get().await() }.documents.isNotEmpty() }
        val sondage = runBlocking { sondages.get().await() }.documents.single()
        assertEquals("Qui est le plus en retard ?", sondage.getString("title"))
        assertTrue((sondage.get("options") as List<*>).map { (it as Map<*, *>)["text"] }.containsAll(listOf("Max", "Nina")))
    }

    /**
     * Generating a perfect plan shows a title starting with "Les Lions —", and proposing it saves
     * an event for the band whose title has that start.
     */
    @Test
    fun thePerfectPlanIsProposedToTheBandAsAnEvent() {
        val uid = rule.connecter("plan-parfait@example.org")
        bande("bande-lions", "Les Lions", listOf(uid), uid)
        ouvrir("GROUPES")
        ouvrirMenu()
        toucher(ctx.getString(R.string.perfectplan_title))
        rule.onNodeWithTag("PerfectPlan.generer").performClick()
        rule.attendre("Les Lions —")
        rule.onNodeWithTag("PerfectPlan.proposer").performScrollTo().performClick()
        rule.waitUntil(10_000) {
            runBlocking { db.collection("events").whereEqualTo("bandeID", "bande-lions").get().await() }.documents.any { it.getString("title")!!.startsWith("Les Lions —") }
        }
    }
}
