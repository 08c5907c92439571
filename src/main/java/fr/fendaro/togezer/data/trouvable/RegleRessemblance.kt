/*
 * Maps the server's rule codes to enum values; depuis returns null for unknown codes.
 */
package fr.fendaro.togezer.data.trouvable

enum class RegleRessemblance(val code: String) {
    NOM_COMPLET("nom_complet"),

    PRENOM("prenom");

    companion object {
        fun depuis(code: String?): RegleRessemblance? = entries.firstOrNull { it.code == code }
    }
}
