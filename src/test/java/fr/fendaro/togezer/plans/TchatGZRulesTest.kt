/*
 * Pins the pure rules of the TchatGZ model without a device or a database. Conversation contexts
 * must survive both their string key and their map form, and a blank id must yield no
 * conversation. Encoded messages must decode back to the same message, even when some fields are
 * missing. The read-tracking rules decide which message marks a conversation read and when a read
 * date is written. The last test covers the band-leave answer and the date bound of the message
 * search.
 */
package fr.fendaro.togezer.plans

import fr.fendaro.togezer.data.events.MessagerieEvenement
import fr.fendaro.togezer.data.tchatgz.FiltreFil
import fr.fendaro.togezer.data.tchatgz.IssueDepart
import fr.fendaro.togezer.data.tchatgz.RechercheMessages
import fr.fendaro.togezer.data.tchatgz.ReglesConsultation
import fr.fendaro.togezer.model.pulse.AudiencePulse
import fr.fendaro.togezer.model.pulse.formePulse
import fr.fendaro.togezer.model.tchatgz.ConversationSansIdentifiant
import fr.fendaro.togezer.model.tchatgz.EncodageTchatGZ
import fr.fendaro.togezer.model.tchatgz.MessageAuthor
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.Reaction
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the TchatGZ model the plan's cancellation message and its conversation rest on. */
class TchatGZRulesTest {

    @Test
    fun aConversationKeyReadsBackAndABlankIdHasNoConversation() {
        // One context of each kind, so that every branch of both decoders gets exercised.
        val tous = listOf(MessageContext.Dm("u2"), MessageContext.Band("b1"), MessageContext.Event("e1"), MessageContext.Group("g1"))
        tous.forEach {
            assertEquals(it, MessageContext.depuisCle(it.uniqueKey))
            assertEquals(it, MessageContext.fromMap(it.toMap()))
        }
        // An event's key is its kind, a colon and its id.
        assertEquals("event:e1", MessageContext.conversationEvenement("e1").uniqueKey)
        // A key with an empty id decodes to None rather than to null.
        assertEquals(MessageContext.None, MessageContext.depuisCle("event:"))
        // An unknown type in map form also falls back to None.
        assertEquals(MessageContext.None, MessageContext.fromMap(mapOf("type" to "inconnu", "id" to "x")))
        // A null key is different from a malformed one: it gives null, not None.
        assertNull(MessageContext.depuisCle(null))
        // Building a band conversation from a blank id throws ConversationSansIdentifiant instead
        // of returning a context.
        assertTrue(runCatching { MessageContext.conversationBande(" ") }.exceptionOrNull() is ConversationSansIdentifiant)
        // An event without id has no conversation; with one, the feed follows it.
        assertNull(MessagerieEvenement.contexte(" "))
        assertEquals(FiltreFil.Conversation(MessageContext.Event("e1")), MessagerieEvenement.filtre("e1"))
        // A band pulse is visible in the band's conversation.
        assertEquals("band:b1", formePulse(AudiencePulse.BANDE, "a", idBande = " b1 ", membresBande = listOf("a", "b"))?.visibility)
    }

    @Test
    fun theCriticalEventMessageSurvivesItsEncoding() {
        // The message has a system author, the critical flag and a dated reaction, so the round
        // trip below covers these fields.
        val m = TchatGZMessage(text = "⏸️ Rando", author = MessageAuthor.System, contextRef = MessageContext.conversationEvenement("e1"),
            isCritical = true, reactions = listOf(Reaction(emoji = "👍", userUID = "u1", createdAt = Date(1_700_000_000_000))))
        val encode = EncodageTchatGZ.encode(m)
        assertEquals("event:e1", encode["contextKey"])
        // Decoding what was encoded gives back a message equal to the original.
        assertEquals(m, EncodageTchatGZ.decode(encode))
        // Without the native maps the JSON copies and the key still give the context and reactions.
        val replis = EncodageTchatGZ.decode(encode - "contextRef" - "reactions")!!
        assertEquals(m.contextRef, replis.contextRef)
        assertEquals(m.reactions, replis.reactions)
        // With both the context map and its JSON copy removed, the context is still rebuilt from
        // contextKey alone.
        assertEquals(m.contextRef, EncodageTchatGZ.decode(encode - "contextRef" - "contextRefJSON")!!.contextRef)
        // A reaction map without an emoji decodes to null.
        assertNull(Reaction.fromMap(mapOf("userUID" to "u1")))
    }

    @Test
    fun aConversationIsMarkedReadOnlyWhenANewerMessageCame() {
        fun msg(de: String, ctx: MessageContext, t: Long) = TchatGZMessage(author = MessageAuthor.Human(de), contextRef = ctx, sentAt = Date(t))
        val recu = msg("u2", MessageContext.Dm("moi"), 2_000)
        // My outgoing DM to u2 is at 1000, u2's DM to me is at 2000, and an event message is at
        // 5000.
        val messages = listOf(msg("moi", MessageContext.Dm("u2"), 1_000), recu, msg("u3", MessageContext.Event("e1"), 5_000))
        // A DM received from u2 belongs to my conversation with u2.
        assertEquals(recu, ReglesConsultation.dernierMessage(messages, "dm:u2", "moi"))
        // When the conversation has no messages, there is no last message.
        assertNull(ReglesConsultation.dernierMessage(messages, "band:b1", "moi"))
        // A read date is written when there is none yet, or when it is earlier than the last
        // message. 1999 is before 2000.
        assertTrue(ReglesConsultation.doitEcrire(recu, null))
        assertTrue(ReglesConsultation.doitEcrire(recu, Date(1_999)))
        // An equal date counts as already read, and a missing message never triggers a write.
        assertFalse(ReglesConsultation.doitEcrire(recu, Date(2_000)))
        assertFalse(ReglesConsultation.doitEcrire(null, null))
        // A message dated ahead of the phone's clock is the reading date.
        assertEquals(Date(2_000), ReglesConsultation.dateDeConsultation(Date(1_500), recu))
        // When the phone's date is later than the message, the phone's date is kept, so the result
        // is the later of the two.
        assertEquals(Date(3_000), ReglesConsultation.dateDeConsultation(Date(3_000), recu))
    }

    @Test
    fun leavingABandReadsTheServersStatusAndTheFeedLooksBackThirtyDays() {
        // The server's statut string is read as is.
        assertEquals("transmise", IssueDepart.depuis(JSONObject().put("statut", "transmise")).statut)
        // A blank statut becomes null.
        assertNull(IssueDepart.depuis(JSONObject().put("statut", " ")).statut)
        // The bound is the date minus the given number of days in milliseconds. Thirty days back
        // from 30 × 86,400,000 ms lands on Date(0).
        assertEquals(Date(0), RechercheMessages.borne(Date(30L * 86_400_000), 30))
        // A negative day count leaves the date unchanged.
        assertEquals(Date(5), RechercheMessages.borne(Date(5), -3))
    }
}
