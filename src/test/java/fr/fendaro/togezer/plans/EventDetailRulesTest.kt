/*
 * Checks loadEventDetails and the write of an answer against Firestore under Robolectric. charger
 * reads an event document and blocks while it passes the document, together with the many states
 * of Etats, to loadEventDetails; each test then reads which states changed. Etats starts every
 * state on a value the loader would not produce ("avant", false, 0.0), so a state left untouched
 * stands out. Signing out after each test keeps one test's account out of the next.
 */
package fr.fendaro.togezer.plans

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.events.ReponseEvenement
import fr.fendaro.togezer.features.detail.ParticipantUI
import fr.fendaro.togezer.features.detail.loadEventDetails
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the event detail rests on: reading an event document, and the answer's write. */
@RunWith(RobolectricTestRunner::class)
class EventDetailRulesTest {

    private val db get() = FirebaseFirestore.getInstance()

    /** The states the detail hands to loadEventDetails, with recognisable starting values. */
    private class Etats {
        // chargement starts true so a test can see the loader clear it, even for a missing event.
        val introuvable = mutableStateOf(false); val chargement = mutableStateOf(true)
        // title, place, address, note, emoji, theme, organizer id, organizer name, status, hero id
        val textes = List(10) { mutableStateOf("avant") }
        // Three flags, of which only the first two are passed to the loader: one after status and
        // one after lng.
        val booleens = List(3) { mutableStateOf(false) }
        // lat and lng start at 0.0 rather than null, so a null afterwards shows that the loader
        // cleared them for a document without coordinates.
        val date = mutableStateOf<Timestamp?>(null); val lat = mutableStateOf<Double?>(0.0); val lng = mutableStateOf<Double?>(0.0)
        val blocs = mutableStateOf(listOf("avant")); val categories = mutableStateOf(listOf("avant"))
        val photos = mutableStateOf(listOf("avant")); val agenda = mutableStateOf(listOf("avant"))
        val participants: MutableState<List<ParticipantUI>> = mutableStateOf(emptyList())
        val dehors = mutableStateOf(false)
        val heroName = mutableStateOf("avant")
    }

    /**
     * Reads the document first, then hands over the states in the order of the loader's
     * parameters; the date sits between the title, t[0], and the place, t[1].
     */
    private fun charger(id: String, e: Etats) = runBlocking {
        val doc = db.collection("events").document(id).get().await()
        val t = e.textes
        loadEventDetails(doc, db, id, e.introuvable, e.chargement, t[0], e.date, t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8],
            e.booleens[0], t[9], e.heroName, e.dehors, e.lat, e.lng, e.booleens[1], e.blocs, e.categories, e.photos, e.agenda,
            e.participants)
    }

    @After
    fun fin() = FirebaseAuth.getInstance().signOut()

    @Test
    fun aMissingEventEndsLoadingAndLeavesEverythingElse() {
        val e = Etats()
        // No document is written under this id, so the read returns a snapshot that does not
        // exist.
        charger("regles-absent", e)
        assertTrue(e.introuvable.value)
        assertFalse(e.chargement.value)
        assertEquals("avant", e.textes[0].value)
        assertEquals(listOf("avant"), e.blocs.value)
    }

    @Test
    fun absentFieldsTakeTheirDefaultsAndMalformedEntriesAreSkipped() {
        // contributionCategories and agendaItems mix valid entries with a number, a map without a
        // title and a bare string, and only the valid entries must survive.
        db.collection("events").document("regles-defauts").set(mapOf("title" to "Sans rien",
            "contributionCategories" to listOf("Boissons", 3), "agendaItems" to listOf(mapOf("title" to "Accueil"), mapOf("heure" to "20h"), "x"),
            "participants" to listOf(mapOf("name" to "léa", "firebaseUID" to "u1"), mapOf("rsvp" to "no"), "pas une carte")))
        val e = Etats()
        charger("regles-defauts", e)
        assertFalse(e.introuvable.value)
        // With no emoji or status stored, the loader falls back to "📅" at index 4 and "scheduled"
        // at index 8.
        assertEquals("📅", e.textes[4].value)
        assertEquals("scheduled", e.textes[8].value)
        // With no enabledBlocks field, the loader's default list of blocks is used.
        assertEquals(listOf("chat", "reactions", "photos", "contributions", "sharedList"), e.blocs.value)
        assertEquals(listOf("Boissons"), e.categories.value)
        assertEquals(listOf("Accueil"), e.agenda.value)
        assertNull(e.lat.value)
        // A participant without rsvp gets "pending" and the capitalised first letter of its name,
        // "L". One without a name gets an empty name, no uid and "?". The entry that is not a map
        // is dropped.
        assertEquals(listOf(ParticipantUI("léa", "pending", "u1", "L"), ParticipantUI("", "no", null, "?")), e.participants.value)
        assertFalse(e.chargement.value)
    }

    @Test
    fun aSurpriseShowsItsSecretFieldsAndKeepsThePublicOnesOtherwise() {
        val ev = db.collection("events").document("regles-surprise")
        // The public document holds a placeholder title and place, and the real ones sit in the
        // surprise subcollection under "secret".
        ev.set(mapOf("title" to "Soirée mystère", "placeName" to "Quelque part", "note" to "Chut", "isSurprise" to true))
        ev.collection("surprise").document("secret").set(mapOf("title" to "Anniversaire de Zoé", "placeName" to "Chez Max"))
        val e = Etats()
        charger("regles-surprise", e)
        assertEquals("Anniversaire de Zoé", e.textes[0].value)
        assertEquals("Chez Max", e.textes[1].value)
        // The secret document has no note, so the public note is kept.
        assertEquals("Chut", e.textes[3].value)
    }

    @Test
    fun anAnswerIsRefusedToWhoIsNotInvitedAndNothingIsWritten() = runBlocking {
        // Creating the account also signs it in, so the answer comes from a user who is absent
        // from participants.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("regles-rsvp@example.org", "secret-123").await()
        val ev = db.collection("events").document("regles-rsvp")
        ev.set(mapOf("title" to "Entre nous", "participants" to listOf(mapOf("name" to "Léa", "firebaseUID" to "lea", "rsvp" to "pending")))).await()
        assertEquals(ReponseEvenement.Issue.PAS_INVITE, ReponseEvenement.enregistrer("regles-rsvp", "yes"))
        // updatedAt is still unset, which shows that the refused answer wrote nothing.
        assertNull(ev.get().await().get("updatedAt"))
    }
}
