/*
 * Keeps the French and English string resources in step with what the Kotlin sources actually use.
 * It scans src/main/java for R.string and R.plurals references, then resolves each id by
 * reflection. Each text is read in a French and an English configuration. It fails if either text
 * is blank or if their format placeholders differ. Plurals are checked at quantities 1 and 3.
 */
package fr.fendaro.togezer.i18n

import android.content.Context
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import fr.fendaro.togezer.R
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringsTest {

    /**
     * The Robolectric application context, from which both language contexts are derived.
     */
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Copies the current configuration and changes only its locale, so every other qualifier stays
     * the same while resources are read in the given language.
     */
    private fun dans(langue: String): Context =
        app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(langue)) })

    /** The ids that a line of the app's code reads, by kind ("string" or "plurals"). */
    private fun idsLus(): Map<String, Set<String>> =
        File("src/main/java").walk().filter { it.extension == "kt" }
            .flatMap { Regex("""R\.(string|plurals)\.(\w+)""").findAll(it.readText()).map { m -> m.groupValues[1] to m.groupValues[2] } }
            .groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }

    /**
     * Collects %s, %d and positional forms such as %2$s, sorted so that word order may differ
     * between languages. For example, "%2$s à %1$s" and "%1$s at %2$s" both give ["%1$s", "%2$s"].
     */
    private fun marques(texte: String) = Regex("""%(\d+\$)?[sd]""").findAll(texte).map { it.value }.sorted().toList()

    @Test
    fun everyStringTheCodeReadsHasATextInFrenchAndEnglishWithTheSamePlaceholders() {
        val fr = dans("fr")
        val anglais = dans("en")
        val lus = idsLus()
        // The path is relative to the working directory. This threshold proves the walk reached
        // the full app sources rather than finding almost nothing; getValue itself throws if no
        // R.string reference was found at all.
        assertTrue(lus.getValue("string").size > 700)
        for (nom in lus.getValue("string")) {
            // R fields are static ints, so getInt takes a null receiver.
            val id = R.string::class.java.getField(nom).getInt(null)
            val f = fr.resources.getString(id)
            val e = anglais.resources.getString(id)
            assertTrue("$nom vide", f.isNotBlank() && e.isNotBlank())
            assertEquals("$nom : marques fr/en", marques(f), marques(e))
        }
        for (nom in lus.getValue("plurals")) {
            val id = R.plurals::class.java.getField(nom).getInt(null)
            // In both French and English, 1 uses the "one" form and 3 uses the "other" form, so
            // both plural branches are checked.
            for (n in listOf(1, 3)) {
                val f = fr.resources.getQuantityText(id, n).toString()
                val e = anglais.resources.getQuantityText(id, n).toString()
                assertTrue("$nom vide", f.isNotBlank() && e.isNotBlank())
                assertEquals("$nom : marques fr/en", marques(f), marques(e))
            }
        }
    }
}
