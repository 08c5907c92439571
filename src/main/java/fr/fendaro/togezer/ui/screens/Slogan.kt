package fr.fendaro.togezer.ui.screens

import androidx.compose.ui.graphics.Color

/** Une variante du slogan Togezer : id stable, texte FR/EN, icône associée, couleur. */
data class Slogan(val id: Int, val fr: String, val en: String, val icon: String, val color: Color) {

    /** Texte du slogan dans la langue voulue ("en", sinon le français par défaut). */
    fun text(lang: String): String = if (lang == "en") en else fr

    /** Le slogan coupé juste après la dernière virgule : (« Ta vie, ta bande, Togezer, », reste). */
    fun parts(lang: String): Pair<String, String> {
        val s = text(lang)
        // Only the French texts have ", " after "Togezer"; the English ones use an em dash, so
        // they split after "crew," and keep "Togezer — …" as the second part.
        val i = s.lastIndexOf(", ")
        if (i < 0) return s to ""
        // Keeps the comma and drops the following space, then capitalises the tail, e.g. "Ta vie,
        // ta bande, Togezer," and "Que la fête commence !".
        return s.substring(0, i + 1) to s.substring(i + 2).replaceFirstChar { it.uppercase() }
    }
}
