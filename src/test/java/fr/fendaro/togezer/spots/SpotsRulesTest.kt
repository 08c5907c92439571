/*
 * Plain JVM unit tests of the pure rules behind happenings and pulses. They cover a happening's
 * active and full flags and the decoding of its category, and hashtag extraction from a pulse's
 * text. They also cover formePulse, which turns a chosen audience into the fields a pulse is
 * written with, or null when that audience can't be resolved.
 */
package fr.fendaro.togezer.spots

import fr.fendaro.togezer.features.happening.Happening
import fr.fendaro.togezer.features.happening.HappeningCategory
import fr.fendaro.togezer.features.pulse.hashtagsDe
import fr.fendaro.togezer.model.pulse.AudiencePulse
import fr.fendaro.togezer.model.pulse.formePulse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the happenings and the pulses rest on. */
class SpotsRulesTest {

    /** Listing (active), the « J'y vais » button (full) and decoding a stored category. */
    @Test
    fun happeningActiveFullAndCategory() {
        // inProgress counts as active; cancelled does not.
        assertTrue(Happening(status = "inProgress").isActive)
        assertFalse(Happening(status = "cancelled").isActive)
        assertTrue(Happening(capacity = 2, rsvpYes = 2).isFull)
        // Only yes answers fill the capacity: with capacity 2, 1 yes and 5 maybe is not full, and
        // with no capacity even 99 yes is never full.
        assertFalse(Happening(capacity = 2, rsvpYes = 1, rsvpMaybe = 5).isFull)
        assertFalse(Happening(capacity = null, rsvpYes = 99).isFull)
        assertEquals(HappeningCategory.MUSIC, HappeningCategory.from("music"))
        // Decoding is case-sensitive, and anything unknown, upper-case MUSIC included, falls back
        // to FUN.
        assertEquals(HappeningCategory.FUN, HappeningCategory.from("MUSIC"))
        assertEquals(HappeningCategory.FUN, HappeningCategory.from("karaoké"))
    }

    /** The pulse's keywords are its #words, lower-cased, once each, in order. */
    @Test
    fun pulseHashtags() {
        // Parc and parc are the same keyword, kept at its first place.
        assertEquals(listOf("parc", "apéro"), hashtagsDe("Au #Parc pour l'#apéro avec #parc"))
        // A lone # makes no keyword, and neither does a hyphenated word without one.
        assertEquals(emptyList<String>(), hashtagsDe("pas de mot-dièse # ici"))
    }

    /** Who reads a pulse: public, a band (its conversation key), contacts, a selection; unresolved audiences write nothing. */
    @Test
    fun pulseAudience() {
        assertEquals("everyone", formePulse(AudiencePulse.PUBLIC, "a")!!.visibility)
        // A blank author yields null.
        assertNull(formePulse(AudiencePulse.PUBLIC, " "))
        // The band id is trimmed and the author leads its audience; blank members drop out and the
        // author isn't repeated, so c, a, blank gives a, c.
        val bande = formePulse(AudiencePulse.BANDE, "a", " b1 ", membresBande = listOf("c", "a", " "))!!
        assertEquals("b1", bande.bandID)
        assertEquals(listOf("a", "c"), bande.audienceUIDs)
        // Members not known (null) or a blank band id both give null.
        assertNull(formePulse(AudiencePulse.BANDE, "a", "b1", membresBande = null))
        assertNull(formePulse(AudiencePulse.BANDE, "a", " ", membresBande = listOf("c")))
        assertNull(formePulse(AudiencePulse.CONTACTS, "a", contacts = null))
        // Contacts not known (null) give null, while an empty list gives the author alone.
        assertEquals(listOf("a"), formePulse(AudiencePulse.CONTACTS, "a", contacts = emptyList())!!.audienceUIDs)
        // The selection is trimmed and deduplicated, and the author is removed, so blank-b, b, a
        // gives b; a selection holding only the author gives null.
        val choix = formePulse(AudiencePulse.SELECTION, "a", sharedWith = listOf(" b", "b", "a"))!!
        assertEquals(listOf("b"), choix.sharedWith)
        assertNull(formePulse(AudiencePulse.SELECTION, "a", sharedWith = listOf("a")))
    }
}
