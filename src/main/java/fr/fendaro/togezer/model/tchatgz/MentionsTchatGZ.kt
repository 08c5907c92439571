package fr.fendaro.togezer.model.tchatgz

/** Jetons de mention autorisés dans un message du TchatGZ. */
object MentionsTchatGZ {

    /** Jeton affiché pour une mention, ex. `@tgz`. */
    fun jeton(nom: String): String = "@$nom"

    /**
     * Mentions réellement présentes dans [texte]. Ignore les jetons qui ne
     * correspondent à aucune entrée de [choisies].
     */
    fun retenues(texte: String, choisies: Map<String, String>): List<String> =
        choisies
            .filter { (_, nom) -> nom.isNotBlank() && texte.contains(jeton(nom), ignoreCase = true) }
            .keys
            .distinct()
            .sorted()

    /** Noms affichables encore présents dans le texte. */
    fun nomsAffiches(texte: String, choisies: Map<String, String>): List<String> =
        retenues(texte, choisies).mapNotNull { choisies[it] }
}
