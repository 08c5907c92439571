package fr.fendaro.togezer.data.user

import com.google.firebase.firestore.DocumentSnapshot

/**
 * Assemble l'identité affichée d'un utilisateur (Prénom + Nom).
 */
object NomAffiche {

    /**
     * Assemble "Prénom Nom" à partir des parties non vides ; à défaut, renvoie
     * le premier non vide de `displayName` puis `name`, sinon "".
     */
    fun de(
        prenom: String?,
        nom: String?,
        displayName: String?,
        name: String?
    ): String {
        // Blank parts are skipped, so (" Ana ", "  ") gives "Ana" and never leaves a stray space.
        val nominalFromParts = listOfNotNull(prenom, nom)
            .mapNotNull { it.trim().takeIf { s -> s.isNotEmpty() } }
            .joinToString(" ")
        if (nominalFromParts.isNotEmpty()) return nominalFromParts
        // Used only when both first and last name are blank or null; displayName wins over name.
        return listOfNotNull(displayName, name)
            .firstNotNullOfOrNull { it.trim().takeIf { s -> s.isNotEmpty() } }
            ?: ""
    }

    /**
     * Assemble "Prénom Nom" depuis une Map Firestore brute.
     * Sources : firstName + lastName, puis displayName, puis name.
     *
     * @return le nom assemblé, ou "" si rien n'est renseigné.
     */
    fun depuis(data: Map<String, Any?>?): String {
        if (data == null) return ""
        return de(
            data["firstName"] as? String,
            data["lastName"] as? String,
            data["displayName"] as? String,
            data["name"] as? String
        )
    }

    fun depuis(doc: DocumentSnapshot): String = depuis(doc.data)

    /**
     * Nom d'affichage à écrire en `displayName` : prénom + nom,
     * ou null si les deux sont vides.
     */
    fun displayNameAEcrire(prenom: String?, nom: String?): String? =
        de(prenom, nom, null, null).ifBlank { null }

    /**
     * Champ public `nom`, trimé, ou "" s'il est absent.
     */
    fun `public`(data: Map<String, Any?>?): String =
        (data?.get("nom") as? String)?.trim().orEmpty()

    fun `public`(doc: DocumentSnapshot): String = `public`(doc.data)
}
