/*
 * Plain JVM unit tests, run without Robolectric, of pure rules: who a coup de cœur is addressed
 * to, its like check and its average rating, and how a place review draws its stars.
 */
package fr.fendaro.togezer.spots

import fr.fendaro.togezer.features.cdc.CDCRating
import fr.fendaro.togezer.features.cdc.CoupDeCoeur
import fr.fendaro.togezer.features.spots.PlaceReview
import fr.fendaro.togezer.model.cdc.audienceCdc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules a coup de cœur's audience, likes and ratings, and a place review's stars rest on. */
class CdcRulesTest {

    @Test
    fun audienceKeepsTheAuthorFirstAndAddsRecipientsOnlyForSharedVisibilities() {
        // For "bandes" the author leads, and blanks and repeats drop out in order of first
        // appearance: b, blank, a, c, b gives a, b, c.
        assertEquals(listOf("a", "b", "c"), audienceCdc("bandes", "a", listOf("b", "", "a", "c", "b")))
        assertEquals(listOf("a", "b"), audienceCdc("selected", "a", listOf("b")))
        assertEquals(listOf("a"), audienceCdc("private", "a", listOf("b")))
        assertEquals(listOf("a"), audienceCdc("everyone", "a", listOf("b")))
        // An empty author yields null rather than a list, whatever the visibility.
        assertNull(audienceCdc("bandes", "", listOf("b")))
    }

    @Test
    fun likesAndAverageRating() {
        val cdc = CoupDeCoeur(id = "x", title = "t", likes = listOf("u1"), ratings = listOf(CDCRating("u1", 4), CDCRating("u2", 5)))
        assertTrue(cdc.isLiked("u1"))
        assertFalse(cdc.isLiked(null))
        // Ratings 4 and 5 average to (4 + 5) / 2 = 4.5; with no ratings the average is 0.0, not
        // NaN.
        assertEquals(4.5, cdc.averageRating, 0.0)
        assertEquals(0.0, CoupDeCoeur(id = "y", title = "t").averageRating, 0.0)
    }

    @Test
    fun reviewStarsFillUpToTheRating() {
        // Three filled stars and then two empty ones always make five characters, down to a rating
        // of 0.
        assertEquals("★★★☆☆", PlaceReview(rating = 3).stars)
        assertEquals("☆☆☆☆☆", PlaceReview(rating = 0).stars)
    }
}
