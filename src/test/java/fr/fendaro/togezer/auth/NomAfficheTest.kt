/*
 * Pins NomAffiche's naming rules with worked cases. First and last names are trimmed and joined,
 * and blank parts fall through to the next candidate. A non-string map value is skipped, a null
 * map gives an empty name, and displayNameAEcrire gives null when only blanks are passed.
 */
package fr.fendaro.togezer.auth

import fr.fendaro.togezer.data.user.NomAffiche
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The displayed name that profile writes and sign-in syncs rest on. */
class NomAfficheTest {

    @Test
    fun namesAreJoinedTrimmedThenFallBackInOrder() {
        assertEquals("Ana", NomAffiche.de(" Ana ", "  ", "Autre", "x"))
        assertEquals("Ana Lopez", NomAffiche.depuis(mapOf("firstName" to "Ana", "lastName" to "Lopez", "displayName" to "A")))
        assertEquals("Affiché", NomAffiche.de("", null, " Affiché ", "Nom"))
        // firstName holds a number, not a string, so the name field wins.
        assertEquals("Nom", NomAffiche.depuis(mapOf("name" to "Nom", "firstName" to 3)))
        assertEquals("", NomAffiche.depuis(null))
        assertNull(NomAffiche.displayNameAEcrire(" ", null))
        assertEquals("Lou Roux", NomAffiche.displayNameAEcrire("Lou", " Roux"))
    }
}
