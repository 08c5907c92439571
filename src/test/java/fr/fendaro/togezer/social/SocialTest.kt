/*
 * Robolectric UI tests that start from the Potes tab and follow the social features: band hub,
 * social hub with its challenges, social DNA suggestions, living wall and band wallet. A backend
 * stub is started once for the class and its address is passed through a system property before
 * any app launch. Each test signs in with connecter, seeds Firestore with the documents it needs,
 * moves through the screens mostly by test tag with tag, then checks stored documents or
 * BackendStub data.
 */
package fr.fendaro.togezer.social

import android.content.Context
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.connecter
import fr.fendaro.togezer.spots.toucher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import stubs.driver.launcherRule

/** The features/social jobs reached from the Potes tab: band hub, social hub and its challenges, social DNA type chips, living wall. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {

    @get:Rule val rule = launcherRule()

    companion object {
        // @BeforeClass runs before the rule launches any activity, so the app always sees the
        // togezer.backend property set to the address BackendStub.start returns.
        @JvmStatic @BeforeClass fun backend() { System.setProperty("togezer.backend", BackendStub.start()) }
    }

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use goes through FirebaseFirestore.getInstance.
     */
    private val db get() = FirebaseFirestore.getInstance()

    private fun connecter(email: String): String {
        val uid = rule.connecter(email)
        // onFirst, because the Potes label can match more than one node.
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        return uid
    }

    /**
     * Seeds a band whose only member and owner is the signed-in user, with membersCount kept at 1
     * to match memberUIDs.
     */
    private fun bande(id: String, nom: String, uid: String) =
        db.collection("groups").document(id).set(mapOf("name" to nom, "emoji" to "🦔", "memberUIDs" to listOf(uid), "membersCount" to 1, "ownerUID" to uid))

    private fun tag(t: String) {
        // Waits up to 10 s for the tag to exist, since screens fill in asynchronously, then
        // scrolls the node into view before clicking so nodes below the fold can be reached.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(t), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(t).performScrollTo().performClick()
    }

    /**
     * Signs out after each test so the next one's connecter starts from a signed-out app.
     */
    @After fun fin() { FirebaseAuth.getInstance().signOut() }

    @Test
    fun theBandHubCreatesAnEventAndAPoolAndLaunchesAGameForTheBand() {
        val uid = connecter("hub@example.org")
        bande("bande-hub", "Les Blaireaux", uid)
        tag("PotesScreen.section.GROUPES")
        tag("PotesScreen.btn.bandMenu")
        rule.toucher("Événements, jeux & cagnottes")
        tag("BandHub.btn.ajouter.📅 Événements")
        rule.onNodeWithTag("BandHub.champ.titre").performTextInput("Pique-nique")
        tag("BandHub.btn.creerEvenement")
        // Only the creator counts as going to the new event, hence 1.
        rule.attendre("1 y vont")
        tag("BandHub.btn.ajouter.💰 Cagnottes")
        rule.onNodeWithTag("BandHub.champ.cagnotte").performTextInput("Barbecue")
        rule.onNodeWithTag("BandHub.champ.objectif").performTextInput("80,5")
        tag("BandHub.btn.creerCagnotte")
        // "80,5" typed with a decimal comma becomes a goal of 80.5, and a new pool starts at 0.0.
        rule.attendre("0.0 / 80.5 €")
        tag("BandHub.btn.ajouter.🎲 Jeux")
        tag("BandHub.btn.lancerJeu")
        // The launcher is the only player, out of a maximum of 12.
        rule.attendre("1/12 joueurs")
        tag("BandHub.switch.payante")
        rule.onNodeWithTag("BandHub.champ.prix").performTextInput("4,99")
        tag("BandHub.btn.monetiser")
        // "4,99" typed with a comma must be stored on the stub's band as exactly 4.99, alongside
        // isPaid being true.
        rule.waitUntil(10_000) { BackendStub.donnees.bande("bande-hub")?.optDouble("monthlyPrice") == 4.99 }
        assertEquals(true, BackendStub.donnees.bande("bande-hub")?.optBoolean("isPaid"))
    }

    @Test
    fun theSocialHubListsMyCoupsDeCoeurAndMessagesAndItsChallengesAreLikedAndTakenUp() {
        val uid = connecter("reseau@example.org")
        db.collection("cdcs").document("cdc-1").set(mapOf("title" to "Le Petit Zinc", "address" to "Lyon", "authorName" to "Léa",
            "authorUID" to "lea", "visibility" to "everyone", "createdAt" to Timestamp.now()))
        db.collection("directMessages").document("dm-1").set(mapOf("recipientUID" to uid, "senderName" to "Hugo", "text" to "On se voit samedi ?",
            "createdAt" to Timestamp.now()))
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("PotesScreen.list")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("PotesScreen.list").performScrollToNode(hasTestTag("PotesScreen.btn.hubSocial"))
        tag("PotesScreen.btn.hubSocial")
        rule.attendre("Le Petit Zinc")
        tag("SocialHub.tab.Messages")
        rule.attendre("On se voit samedi ?")
        tag("SocialHub.btn.defis")
        tag("Defis.btn.nouveau")
        rule.onNodeWithTag("Defis.champ.texte").performTextInput("Tout le monde en costume")
        tag("Defis.btn.lancer")
        rule.attendre("Tout le monde en costume")
        // single() asserts exactly one challenge was created; its id is part of the like and
        // take-up button tags.
        val id = runBlocking { db.collection("eventChallenges").get().await() }.documents.single().id
        tag("Defis.btn.like.$id")
        rule.attendre("❤️ 1")
        tag("Defis.btn.relever.$id")
        rule.attendre("✅ Relevé (1)")
    }

    /**
     * Runs on a 411 × 891 dp screen set by the qualifiers.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun aTypeChipOfTheSocialDnaSuggestionsReloadsThatType() {
        connecter("adn@example.org")
        rule.onNodeWithTag("PotesScreen.sections").performScrollToNode(hasTestTag("PotesScreen.section.SOCIAL_DNA"))
        tag("PotesScreen.section.SOCIAL_DNA")
        rule.toucher(ctx.getString(R.string.adn_onglet_suggestions))
        rule.toucher("⚽ Sport")
        // The chip counts as reloaded once the "⚽ Sport" node reports itself selected.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("⚽ Sport") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aTapOnTheLivingWallPlacesTheChosenSticker() {
        // The living wall flag is written synchronously before signing in so the entry is shown.
        ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE).edit().putBoolean("livingWall", true).commit()
        val uid = connecter("mur@example.org")
        bande("bande-mur", "Les Castors", uid)
        tag("PotesScreen.section.GROUPES")
        rule.toucher(ctx.getString(R.string.potes_livingwall_title))
        rule.toucher("🔥")
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("LivingWall.mur")).fetchSemanticsNodes().isNotEmpty() }
        // A click at the centre of the wall places the sticker chosen just before.
        rule.onNodeWithTag("LivingWall.mur").performTouchInput { click(center) }
        val elements = db.collection("walls").document("bande-mur").collection("elements")
        rule.waitUntil(10_000) { runBlocking { elements.get().await() }.documents.isNotEmpty() }
        // Elements are stored under walls/{band id}/elements, and the single element holds the
        // chosen sticker.
        assertEquals("🔥", runBlocking { elements.get().await() }.documents.single().getString("content"))
    }

    @Test
    fun aMemberPaysTheMonthlyContributionIntoTheBandWallet() {
        ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE).edit().putBoolean("togezerPay", true).commit()
        val uid = connecter("cotisation@example.org")
        bande("bande-sous", "Les Écureuils", uid)
        // The wallet starts at a balance of 0.0 with a monthly contribution of 15.0 and lists the
        // user as its only member.
        db.collection("bandWallets").document("w-1").set(mapOf("bandName" to "Les Écureuils", "balance" to 0.0, "monthlyContribution" to 15.0,
            "memberUIDs" to listOf(uid), "transactions" to emptyList<Any>()))
        tag("PotesScreen.section.GROUPES")
        tag("PotesScreen.btn.bandMenu")
        rule.toucher(ctx.getString(R.string.potes_085_pay_title))
        rule.toucher("Les Écureuils")
        // The button text carries the wallet's monthly contribution of 15.0.
        rule.toucher("+ Cotiser 15.0 €/mois")
        rule.attendre("Cotisation mensuelle")
        // Paying once takes the balance from 0.0 to 0.0 + 15.0 = 15.0.
        assertEquals(15.0, runBlocking { db.collection("bandWallets").document("w-1").get().await() }.getDouble("balance"))
    }
}
