/*
 * Exercises the TchatGZ chat through the launched app. Tests sign in and seed Firestore groups,
 * events, public profiles or messages. They reach a conversation through the tabs,
 * OuverturesDemandees, a push, a notification reply or the bubble activity, then assert on what
 * lands in storage. Messages are read back from tchatgzMessages with EncodageTchatGZ, the same
 * encoding used to seed them, so contextRef and audienceUIDs are compared as the app wrote them.
 * Reports and conversations are checked in BackendStub's data and toasts through the
 * ToastHorsDuFil shadow. Teardown signs out and forgets requested openings.
 */
package fr.fendaro.togezer.chat

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.bubble.BubbleChatActivity
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.model.tchatgz.EncodageTchatGZ
import fr.fendaro.togezer.model.tchatgz.MediaAttachment
import fr.fendaro.togezer.model.tchatgz.MessageAuthor
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage
import fr.fendaro.togezer.push.NotificationReplyReceiver
import fr.fendaro.togezer.push.TogezerFirebaseMessagingService
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.connecter
import fr.fendaro.togezer.spots.toucher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.backend.BackendStub
import stubs.driver.ToastHorsDuFil
import stubs.driver.deliverIntent
import stubs.driver.launcherRule

/** The TchatGZ chat through the app: from a band, from the band panel, from a chat push and its replies. */
@RunWith(RobolectricTestRunner::class)
class TchatGZTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = FirebaseFirestore.getInstance()

    @After fun fin() { FirebaseAuth.getInstance().signOut(); OuverturesDemandees.oublier() }

    /**
     * Searches the unmerged tree, so tags inside rows that merge their children stay findable.
     */
    private fun AndroidComposeTestRule<*, *>.attendreTag(tag: String) =
        waitUntil(10_000) { onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Every band is named "Les Loutres" whatever its id. The first member becomes owner and
     * membersCount follows the list, so membres must not be empty.
     */
    private fun bande(id: String, membres: List<String>) = runBlocking {
        db.collection("groups").document(id).set(mapOf("name" to "Les Loutres", "emoji" to "🦦", "memberUIDs" to membres,
            "membersCount" to membres.size, "ownerUID" to membres.first())).await()
    }

    /**
     * Opens the Potes tab by its first label node, then the GROUPES section that lists the bands
     * and their buttons.
     */
    private fun ouvrirBandes() {
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        rule.attendreTag("PotesScreen.section.GROUPES")
        rule.onNodeWithTag("PotesScreen.section.GROUPES").performClick()
    }

    private fun ecrire(texte: String) {
        rule.attendreTag("TchatGZ.champ.message")
        rule.onNodeWithTag("TchatGZ.champ.message").performTextInput(texte)
        // The test window is small: the button can sit below its edge inside the Potes tab, so it is pressed by its action.
        rule.onNodeWithTag("TchatGZ.btn.envoyer").performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Reads every stored message. mapNotNull drops documents with no data or whose decode yields
     * null.
     */
    private fun messages(): List<TchatGZMessage> = runBlocking {
        db.collection("tchatgzMessages").get().await().documents.mapNotNull { it.data?.let(EncodageTchatGZ::decode) }
    }

    /** The one stored message that matches, once it is there. */
    private fun message(cond: (TchatGZMessage) -> Boolean): TchatGZMessage {
        // Polls until exactly one stored message matches, then returns it. A duplicate write keeps
        // the count at two and times out, so this also checks that the message was written once.
        rule.waitUntil(10_000) { messages().count(cond) == 1 }
        return messages().single(cond)
    }

    @Test
    fun aBandsChatShowsItsMessagesMarksThemReadAndSendsToTheBand() {
        val moi = rule.connecter("tchat-bande@example.org")
        bande("bande-loutres", listOf(moi, "loutre-2"))
        // The other member's message has both uids in its audience, so it shows in this user's
        // band thread.
        val sien = TchatGZMessage(text = "Qui vient samedi ?", author = MessageAuthor.Human("loutre-2"),
            contextRef = MessageContext.Band("bande-loutres"), audienceUIDs = listOf(moi, "loutre-2"))
        runBlocking { db.collection("tchatgzMessages").document(sien.id).set(EncodageTchatGZ.encode(sien)).await() }
        ouvrirBandes()
        rule.attendreTag("Bandes.btn.tchatgz.bande-loutres")
        // Scrolled to first, because the band row can sit outside the visible list.
        rule.onNodeWithTag("Bandes.btn.tchatgz.bande-loutres").performScrollTo().performClick()
        rule.attendre("Qui vient samedi ?")
        rule.attendreTag("Fil.bandeau")
        // Opening the thread marks the seeded message read, so its readBy gains this user's uid.
        rule.waitUntil(10_000) { messages().firstOrNull { it.id == sien.id }?.readBy?.containsKey(moi) == true }
        ecrire("Moi !")
        rule.attendre("Moi !")
        val envoye = message { it.text == "Moi !" }
        assertEquals(MessageContext.Band("bande-loutres"), envoye.contextRef)
        // The sent message belongs to the band context, with both members as audience in any
        // order.
        assertEquals(setOf(moi, "loutre-2"), envoye.audienceUIDs.toSet())
    }

    @Test
    fun aPhotoSentInTheChatShowsInItsBubble() {
        val moi = rule.connecter("tchat-photo@example.org")
        bande("bande-photo", listOf(moi, "loutre-2"))
        val photo = TchatGZMessage(author = MessageAuthor.Human("loutre-2"), contextRef = MessageContext.Band("bande-photo"),
            audienceUIDs = listOf(moi, "loutre-2"), mediaAttachments = listOf(MediaAttachment.Photo("file:///photo-plage.jpg", 8, 8)))
        runBlocking { db.collection("tchatgzMessages").document(photo.id).set(EncodageTchatGZ.encode(photo)).await() }
        ouvrirBandes()
        rule.attendreTag("Bandes.btn.tchatgz.bande-photo")
        rule.onNodeWithTag("Bandes.btn.tchatgz.bande-photo").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Photo") and hasAnyAncestor(hasTestTag("TchatGZ.bulle.${photo.id}")), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aMessagesMenuReactsEditsAndDeletesIt() {
        val moi = rule.connecter("tchat-menu@example.org")
        bande("bande-menu", listOf(moi, "menu-2"))
        OuverturesDemandees.ouvrirConversation(MessageContext.Band("bande-menu"))
        ecrire("Premier jet")
        rule.attendre("Premier jet")
        val id = message { it.text == "Premier jet" }.id
        // Opens a message's menu with a long press on its bubble, waits for the entry's tag, then
        // taps it.
        fun menu(entree: String) {
            rule.onNodeWithTag("TchatGZ.bulle.$id").performTouchInput { longClick() }
            rule.attendreTag(entree)
            rule.onNodeWithTag(entree).performClick()
        }
        menu("TchatGZ.reaction.👍")
        // The reaction is checked in storage through hasReacted for this user's uid, not on
        // screen.
        rule.waitUntil(10_000) { messages().firstOrNull { it.id == id }?.hasReacted("👍", moi) == true }
        menu("TchatGZ.menu.modifier")
        rule.attendreTag("TchatGZ.champ.edition")
        rule.onNodeWithTag("TchatGZ.champ.edition").performTextReplacement("Version finale")
        rule.onNodeWithTag("TchatGZ.btn.enregistrer").performClick()
        rule.attendre("Version finale")
        menu("TchatGZ.menu.supprimer")
        // Deleting flags the stored message isDeleted, and its edited text then leaves the screen.
        rule.waitUntil(10_000) { messages().firstOrNull { it.id == id }?.isDeleted == true }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Version finale"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aMessagesMenuReadsItAloudThroughThePhonesSpeechEngine() {
        val moi = rule.connecter("tchat-ecoute@example.org")
        bande("bande-ecoute", listOf(moi, "ecoute-2"))
        val sien = TchatGZMessage(text = "Rendez-vous au port", author = MessageAuthor.Human("ecoute-2"),
            contextRef = MessageContext.Band("bande-ecoute"), audienceUIDs = listOf(moi, "ecoute-2"))
        runBlocking { db.collection("tchatgzMessages").document(sien.id).set(EncodageTchatGZ.encode(sien)).await() }
        val lecteurs = mutableListOf<ShadowMediaPlayer>()
        // Collects every MediaPlayer the app creates, so the wait below can find the one given the
        // synthesized file.
        ShadowMediaPlayer.setCreateListener { _, lecteur -> lecteurs += lecteur }
        OuverturesDemandees.ouvrirConversation(MessageContext.Band("bande-ecoute"))
        rule.attendre("Rendez-vous au port")
        rule.onNodeWithTag("TchatGZ.bulle.${sien.id}").performTouchInput { longClick() }
        rule.attendreTag("TchatGZ.menu.ecouter")
        rule.onNodeWithTag("TchatGZ.menu.ecouter").performClick()
        // Robolectric's speech engine reports neither that it is ready nor that a file is written unless told:
        // the test tells it, as the phone's engine would.
        rule.waitUntil(10_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val moteur = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The synthesis result is set before init is reported, so it is in place whenever the app
        // synthesizes after onInit.
        moteur.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        // runOnIdle calls onInit on the main thread once Compose is idle.
        rule.runOnIdle { moteur.onInitListener.onInit(TextToSpeech.SUCCESS) }
        // The wait ends once a player has the synthesized file's path as its data source. That
        // shows the audio is played, not only written.
        rule.waitUntil(10_000) { moteur.lastSynthesizeToFile != null && lecteurs.any { it.dataSource == DataSource.toDataSource(moteur.lastSynthesizeToFile.absolutePath) } }
        assertEquals("Rendez-vous au port", moteur.lastSynthesizeToFileText)
        // The engine must be shut down after the message is read aloud.
        assertTrue(moteur.isShutdown)
    }

    @Test
    fun theBandPanelsWriteButtonOpensTheDirectConversationWithThatMember() {
        val moi = rule.connecter("tchat-panneau@example.org")
        bande("bande-panneau", listOf(moi, "pote-p"))
        ouvrirBandes()
        rule.attendreTag("Bandes.btn.panneau.bande-panneau")
        rule.onNodeWithTag("Bandes.btn.panneau.bande-panneau").performClick()
        // The panel shows a write button per other member, tagged with that member's uid.
        rule.attendreTag("Bande.btn.ecrire.pote-p")
        rule.onNodeWithTag("Bande.btn.ecrire.pote-p").performClick()
        ecrire("Coucou")
        rule.attendre("Coucou")
        // Writing from the panel sends into a Dm with that member, not into the band.
        assertEquals(MessageContext.Dm("pote-p"), message { it.text == "Coucou" }.contextRef)
    }

    @Test
    @Config(shadows = [ToastHorsDuFil::class])
    fun aMessageFromSomeoneElseIsReportedFromItsMenu() {
        val moi = rule.connecter("tchat-signale@example.org")
        val sien = TchatGZMessage(text = "Achète mes crypto", author = MessageAuthor.Human("lea-sig"),
            contextRef = MessageContext.Dm(moi), audienceUIDs = listOf("lea-sig", moi))
        runBlocking { db.collection("tchatgzMessages").document(sien.id).set(EncodageTchatGZ.encode(sien)).await() }
        OuverturesDemandees.ouvrirConversation(MessageContext.Dm("lea-sig"))
        rule.attendre("Achète mes crypto")
        rule.onNodeWithTag("TchatGZ.bulle.${sien.id}").performTouchInput { longClick() }
        rule.attendreTag("TchatGZ.menu.signaler")
        rule.onNodeWithTag("TchatGZ.menu.signaler").performClick()
        rule.attendre("Spam")
        // "Spam" can match more than one node, so the first is tapped.
        rule.onAllNodesWithText("Spam").onFirst().performClick()
        rule.onAllNodesWithText(ctx.getString(R.string.report_envoyer_le_signalement)).onFirst().performScrollTo().performClick()
        // The report lands in BackendStub's signalements list with the message id as targetId and
        // its author as targetUID.
        rule.waitUntil(10_000) { BackendStub.donnees.liste("signalements").any { it.optString("targetId") == sien.id } }
        assertEquals("lea-sig", BackendStub.donnees.liste("signalements").single { it.optString("targetId") == sien.id }.optString("targetUID"))
    }

    @Test
    fun aChatPushOpensTheConversationWithItsSender() {
        rule.connecter("tchat-push@example.org")
        // A data-only push of type chat is handed straight to the messaging service, which must
        // post exactly one notification.
        Robolectric.setupService(TogezerFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("togezer@push")
                .setData(mapOf("type" to "chat", "title" to "Léa", "body" to "On se voit ?", "fromUID" to "lea-uid", "fromName" to "Léa"))
                .build()
        )
        val notification = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's content intent goes to the running activity, which must set the
        // requested conversation to a Dm with fromUID and show the composer.
        rule.activityRule.scenario.onActivity { deliverIntent(it, shadowOf(notification.contentIntent).savedIntent) }
        assertEquals(MessageContext.Dm("lea-uid"), OuverturesDemandees.conversation.value)
        rule.attendreTag("TchatGZ.champ.message")
    }

    @Test
    fun theInlineReplyAndTheBubblesReplyGoToTheDirectConversation() {
        val moi = rule.connecter("tchat-reponse@example.org")
        val reponse = Intent(ctx, NotificationReplyReceiver::class.java).putExtra("fromUID", "lea-uid").putExtra("fromName", "Léa")
        // Builds the inline reply as a notification would: the typed text under reply_text, with
        // the sender's uid and name as extras.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("reply_text").build()), reponse,
            Bundle().apply { putCharSequence("reply_text", "Avec plaisir") })
        // The receiver is called directly. The reply is stored as a Dm with the sender, addressed
        // to both uids.
        NotificationReplyReceiver().onReceive(ctx, reponse)
        val envoye = message { it.text == "Avec plaisir" }
        assertEquals(MessageContext.Dm("lea-uid"), envoye.contextRef)
        assertEquals(setOf(moi, "lea-uid"), envoye.audienceUIDs.toSet())

        // The bubble's reply button starts the app on that conversation.
        val bulle = Robolectric.buildActivity(BubbleChatActivity::class.java,
            Intent(ctx, BubbleChatActivity::class.java).putExtra("conversationId", "lea-uid").putExtra("contactName", "Léa")).setup().get()
        rule.attendre("Avec plaisir")
        rule.onAllNodesWithText("Répondre dans Togezer").onFirst().performClick()
        // Its reply button starts the app with the conversation's uniqueKey in
        // EXTRA_OUVRIR_CONVERSATION.
        val ouverture = shadowOf(bulle).nextStartedActivity
        assertEquals(MessageContext.Dm("lea-uid").uniqueKey, ouverture.getStringExtra(TogezerFirebaseMessagingService.EXTRA_OUVRIR_CONVERSATION))
    }

    @Test
    fun theEventsChatBlockSendsToTheEventsChat() {
        val moi = rule.connecter("tchat-evenement@example.org")
        val ev = db.collection("events").document("evt-chat")
        runBlocking { ev.set(mapOf("title" to "Pique-nique", "organizerFirebaseUID" to moi, "participantUIDs" to listOf(moi))).await() }
        OuverturesDemandees.ouvrirEvenement("evt-chat")
        // The event's chat block is found by its label with the speech-bubble emoji in front.
        rule.toucher("💬 " + ctx.getString(R.string.eventdetail_chat))
        rule.attendreTag("EventChat.champ")
        rule.onNodeWithTag("EventChat.champ").performTextInput("J'apporte le pain")
        rule.onNodeWithTag("EventChat.btn.envoyer").performClick()
        rule.attendre("J'apporte le pain")
        // The event chat writes into the event's chat subcollection, not tchatgzMessages. single()
        // also checks that only one message was written.
        val doc = runBlocking { ev.collection("chat").get().await() }.documents.single()
        assertEquals(moi, doc.getString("uid"))
    }

    @Test
    fun anEventOpensItsTchatGZConversation() {
        val moi = rule.connecter("tchat-gz-evenement@example.org")
        runBlocking { db.collection("events").document("evt-gz").set(mapOf("title" to "Barbecue", "organizerFirebaseUID" to moi, "participantUIDs" to listOf(moi))).await() }
        OuverturesDemandees.ouvrirEvenement("evt-gz")
        // The event's "Tchat GZ" entry opens a TchatGZ conversation whose context is that event.
        rule.toucher("💬 Tchat GZ")
        ecrire("Qui amène le charbon ?")
        assertEquals(MessageContext.Event("evt-gz"), message { it.text == "Qui amène le charbon ?" }.contextRef)
    }

    /** Potes' quick message: picks [destinataire] (a pote's uid or a band's id), types [texte] and sends it. */
    private fun messageRapide(destinataire: String, texte: String) {
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        rule.attendreTag("PotesScreen.btn.messageRapide")
        rule.onNodeWithTag("PotesScreen.btn.messageRapide").performClick()
        rule.attendreTag("Recipient.$destinataire")
        rule.onNodeWithTag("Recipient.$destinataire").performClick()
        rule.onNodeWithTag("QuickMessage.champ").performTextInput(texte)
        rule.onNodeWithTag("QuickMessage.btn.envoyer").performClick()
    }

    @Test
    fun aQuickMessageReachesThePotesInboxOfItsRecipient() {
        val moi = rule.connecter("tchat-rapide@example.org")
        bande("bande-rapide", listOf(moi, "rapide-2"))
        messageRapide("rapide-2", "Dispo ce soir ?")
        val inbox = db.collection("users").document("rapide-2").collection("inbox")
        // A quick message to a pote lands in that user's inbox subcollection. single() below also
        // checks that no other entry was written.
        rule.waitUntil(10_000) { runBlocking { inbox.get().await() }.documents.any { it.getString("body") == "Dispo ce soir ?" } }
        val entree = runBlocking { inbox.get().await() }.documents.single()
        assertEquals(moi, entree.getString("fromUID"))
    }

    @Test
    @Config(shadows = [ToastHorsDuFil::class])
    fun aQuickMessageToABandIsPostedInItsTchatGZConversationForItsMembers() {
        val moi = rule.connecter("tchat-rapide-bande@example.org")
        bande("bande-rapide-b", listOf(moi, "rapide-b2"))
        messageRapide("bande-rapide-b", "On se voit à 20h")
        val envoye = message { it.text == "On se voit à 20h" }
        assertEquals(MessageContext.Band("bande-rapide-b"), envoye.contextRef)
        assertEquals(setOf(moi, "rapide-b2"), envoye.audienceUIDs.toSet())
        // After sending, the sheet confirms by toast and closes, so its field leaves the tree.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Message envoyé" }
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("QuickMessage.champ"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    @Config(shadows = [ToastHorsDuFil::class])
    fun theComposerWizardSendsItsMessageIntoABandsConversation() {
        val moi = rule.connecter("tchat-composer@example.org")
        bande("bande-composer", listOf(moi, "composer-2"))
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        rule.attendreTag("PotesScreen.btn.composer")
        rule.onNodeWithTag("PotesScreen.btn.composer").performScrollTo().performClick()
        rule.attendreTag("Recipient.bande-composer")
        rule.onNodeWithTag("Recipient.bande-composer").performClick()
        rule.onNodeWithTag("Composer.champ").performTextInput("Apéro à 19h")
        // "Suivant" moves to the sending choice, and the conversation choice posts into the band's
        // TchatGZ thread.
        rule.onNodeWithTag("Composer.btn.suivant").performClick()
        rule.onNodeWithTag("Composer.btn.conversation").performClick()
        val envoye = message { it.text == "Apéro à 19h" }
        assertEquals(MessageContext.Band("bande-composer"), envoye.contextRef)
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Message envoyé" }
    }

    @Test
    fun aNewConversationWithTwoPotesIsAGroupThatItsManagerDissolves() {
        val moi = rule.connecter("tchat-groupe@example.org")
        runBlocking {
            // Public profiles give both potes a name, so they can be offered as participants.
            db.collection("profilsPublics").document("gaby-g").set(mapOf("nom" to "Gaby")).await()
            db.collection("profilsPublics").document("hugo-g").set(mapOf("nom" to "Hugo")).await()
        }
        bande("bande-groupe", listOf(moi, "gaby-g", "hugo-g"))
        OuverturesDemandees.ouvrirConversation(MessageContext.None)
        rule.attendreTag("TchatGZ.btn.nouvelle")
        rule.onNodeWithTag("TchatGZ.btn.nouvelle").performClick()
        rule.attendreTag("TchatGZ.nouvelle.hugo-g")
        rule.onNodeWithTag("TchatGZ.nouvelle.gaby-g").performClick()
        rule.onNodeWithTag("TchatGZ.nouvelle.hugo-g").performClick()
        rule.onNodeWithTag("TchatGZ.nouvelle.ok").performClick()
        // Finds the created conversation in BackendStub by the text of its participantUIDs array
        // containing this user's uid. Its key is the group id.
        fun groupe() = BackendStub.donnees.conversations.entries.firstOrNull { it.value.optJSONArray("participantUIDs").toString().contains(moi) }
        rule.waitUntil(10_000) { groupe() != null }
        val id = groupe()!!.key
        ecrire("Salut le groupe")
        val envoye = message { it.text == "Salut le groupe" }
        // Two potes make a Group context, and its audience holds all three uids.
        assertEquals(MessageContext.Group(id), envoye.contextRef)
        assertEquals(setOf(moi, "gaby-g", "hugo-g"), envoye.audienceUIDs.toSet())
        rule.onNodeWithTag("TchatGZ.groupe.dissoudre").performClick()
        rule.attendreTag("TchatGZ.groupe.dissoudreOk")
        rule.onNodeWithTag("TchatGZ.groupe.dissoudreOk").performClick()
        // Dissolving marks the stored conversation dissoute, and the thread's banner then goes
        // away.
        rule.waitUntil(10_000) { BackendStub.donnees.conversations[id]?.optBoolean("dissoute") == true }
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("Fil.bandeau"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    /** Potes' "💬 Conversations": a pote's direct conversation is started once, and its thread sends, shows and reports messages. */
    @Test
    fun aDirectConversationIsStartedOnceAndItsThreadSendsAndReports() {
        val moi = rule.connecter("conversations@example.org")
        runBlocking {
            db.collection("profilsPublics").document("lea-c").set(mapOf("nom" to "Léa")).await()
            // A group that holds Léa is listed, and is not her direct conversation.
            db.collection("conversations").document("trio").set(mapOf("type" to "group", "participantUIDs" to listOf(moi, "lea-c", "max-c"),
                "title" to "Trio", "lastMessage" to "Coucou", "lastMessageAt" to Timestamp.now())).await()
        }
        bande("bande-conversations", listOf(moi, "lea-c", "max-c"))
        // Starts a conversation with Léa alone from the list and waits for its thread's field.
        fun avecLea() {
            rule.onNodeWithTag("Conversations.btn.nouvelle").performClick()
            rule.attendreTag("Recipient.lea-c")
            rule.onNodeWithTag("Recipient.lea-c").performClick()
            rule.onNodeWithTag("Conversations.btn.creer").performClick()
            rule.attendreTag("Conversations.champ")
        }
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        rule.attendreTag("PotesScreen.btn.conversations")
        rule.onNodeWithTag("PotesScreen.btn.conversations").performScrollTo().performClick()
        rule.attendre("Trio")
        avecLea()
        // Queries again on every call, so the direct conversations can be compared before and
        // after.
        val directes = { runBlocking { db.collection("conversations").whereEqualTo("type", "direct").get().await() }.documents }
        // The first start made exactly one direct conversation; the Trio group is of type group
        // and is not counted.
        val id = directes().single().id
        rule.onNodeWithTag("Conversations.champ").performTextInput("On se capte ?")
        rule.onNodeWithTag("Conversations.btn.envoyer").performClick()
        // Sending updates lastMessage on the conversation's own document.
        rule.waitUntil(10_000) { runBlocking { db.collection("conversations").document(id).get().await() }.getString("lastMessage") == "On se capte ?" }
        rule.attendre("On se capte ?")
        // A reply written straight into the messages subcollection must show in the open thread.
        runBlocking { db.collection("conversations").document(id).collection("messages")
            .add(mapOf("senderUID" to "lea-c", "senderName" to "Léa", "text" to "Oui !", "timestamp" to Timestamp.now())).await() }
        rule.attendre("Oui !")
        // Opens the report sheet for a message, then closes it with the close button of the dialog
        // that holds the report title.
        rule.onNodeWithContentDescription(ctx.getString(R.string.report_signaler_ce_contenu)).performClick()
        rule.attendre(ctx.getString(R.string.report_decrivez_le_probleme))
        rule.onNode(hasContentDescription(ctx.getString(R.string.close)) and hasAnyAncestor(hasAnyDescendant(hasText(ctx.getString(R.string.report_signaler_un_contenu))))).performClick()
        // Back to the list; starting with Léa again must reuse the same conversation, showing her
        // message and leaving one direct id.
        rule.onAllNodesWithText(ctx.getString(R.string.back)).onFirst().performClick()
        avecLea()
        rule.attendre("Oui !")
        assertEquals(listOf(id), directes().map { it.id })
        // Two potes make a group under the title given.
        rule.onAllNodesWithText(ctx.getString(R.string.back)).onFirst().performClick()
        rule.onNodeWithTag("Conversations.btn.nouvelle").performClick()
        rule.attendreTag("Recipient.max-c")
        rule.onNodeWithTag("Recipient.lea-c").performClick()
        rule.onNodeWithTag("Recipient.max-c").performClick()
        rule.onNodeWithTag("Conversations.titre").performTextInput("Escalade")
        rule.onNodeWithTag("Conversations.btn.creer").performClick()
        rule.attendre("Escalade")
        val groupe = runBlocking { db.collection("conversations").whereEqualTo("title", "Escalade").get().await() }.documents.single()
        // Type and participant set are compared as one pair, so a single assertion shows both.
        assertEquals("group" to setOf(moi, "lea-c", "max-c"), groupe.getString("type") to (groupe.get("participantUIDs") as List<*>).toSet())
    }
}
