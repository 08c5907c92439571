package fr.fendaro.togezer.data.invite

/**
 * Lecture et construction des liens d'invitation, de la forme <base>/join?token=<jeton>.
 * Logique pure, sans Android.
 */
object LienInvitation {

    const val BASE = "https://app.lienapp.example"

    // Jeton passé en paramètre token= ou jeton=.
    private val PAR_PARAMETRE = Regex("""[?&](?:token|jeton)=([A-Za-z0-9_-]{6,64})""")
    // Jeton en segment de chemin après /join/.
    private val PAR_CHEMIN = Regex("""/join/([A-Za-z0-9_-]{6,64})\b""")
    // Jeton seul : 10 caractères alphanumériques.
    private val JETON_SEUL = Regex("""^[A-Za-z0-9]{10}$""")

    // Code de parrainage passé en paramètre ref=.
    private val PAR_PARRAINAGE = Regex("""[?&]ref=([A-Za-z0-9-]{4,32})""")

    /** Le jeton d'entrée, ou null si ce texte n'en contient pas. */
    fun jetonDepuisLien(texte: String?): String? {
        val brut = texte?.trim().orEmpty()
        if (brut.isEmpty()) return null
        // Order matters: a token= or jeton= parameter wins over a /join/ path segment, which wins
        // over a bare token.
        PAR_PARAMETRE.find(brut)?.let { return it.groupValues[1] }
        PAR_CHEMIN.find(brut)?.let { return it.groupValues[1] }
        // A bare token must be exactly 10 alphanumerics with no _ or -, stricter than the 6 to 64
        // characters accepted inside a link.
        if (JETON_SEUL.matches(brut)) return brut
        return null
    }

    /** Le code de parrainage (majuscules), ou null s'il n'y en a aucun. */
    fun parrainageDepuisLien(texte: String?): String? {
        val brut = texte?.trim().orEmpty()
        if (brut.isEmpty()) return null
        // Uppercased, so "ref=ab12" and "ref=AB12" give the same code "AB12"; only the first ref=
        // found is kept.
        return PAR_PARRAINAGE.find(brut)?.groupValues?.get(1)?.uppercase()
    }

    /** Le lien complet pour un jeton. */
    fun lien(jeton: String, base: String = BASE): String = "$base/join?token=$jeton"
}
