package fr.fendaro.togezer.data.bandes

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.max

/**
 * Lien de **réponse** d’une bande : `{BASE}/bande/{code}`.
 */
object LienBande {
    const val BASE = "https://app.lienapp.example"

    // Alphabet sans caractères ambigus (ni I, O, 0, 1).
    const val ALPHABET: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private val PAR_CHEMIN = Regex("/bande/([A-Za-z0-9_-]{6,64})")
    private val PAR_PARAMETRE = Regex("[?&](?:code|bande)=([A-Za-z0-9_-]{6,64})")
    /**
     * ALPHABET is interpolated into a character class; it holds only letters and digits, so
     * nothing needs escaping.
     */
    private val CODE_SEUL = Regex("^[${ALPHABET}]{12}$")

    /** Extrait le code RÉPONSE d’un lien `.../bande/{code}` ou d’un paramètre `code`/`bande`. null si ce n’est pas un lien bande. */
    fun codeDepuisLien(texte: String?): String? {
        val s = texte?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Seul un chemin ou paramètre reconnu, ou un code nu complet de 12 caractères, est accepté.
        PAR_CHEMIN.find(s)?.let { return it.groupValues[1] } ?: PAR_PARAMETRE.find(s)?.let { return it.groupValues[1] }
        // A bare code must be exactly 12 characters from ALPHABET, so lowercase input is rejected
        // here.
        return if (CODE_SEUL.matches(s)) s else null
    }

    /** URL de partage (réponse). */
    fun lien(code: String, base: String = BASE): String = "$base/bande/$code"

    /** Places restantes (jamais négatif). */
    fun placesRestantes(plafond: Int, entrees: Int): Int = max(0, plafond - entrees)

    /** Échéance localisée, ou null si vide ou invalide. */
    fun echeance(millis: Long?, locale: Locale = Locale.getDefault(), zone: ZoneId = ZoneId.systemDefault()): String? {
        // Zero and negative values are treated as "no deadline", matching how MemoireLienBande
        // stores a missing expiry as 0.
        if (millis == null || millis <= 0L) return null
        return runCatching {
            // runCatching turns any formatting failure into null rather than an exception.
            DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale).format(Instant.ofEpochMilli(millis).atZone(zone).toLocalDate())
        }.getOrNull()
    }
}
