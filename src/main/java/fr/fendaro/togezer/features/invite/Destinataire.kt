package fr.fendaro.togezer.features.invite

import fr.fendaro.togezer.data.potes.AndroidContact
import fr.fendaro.togezer.data.trouvable.CompteTrouvable
import fr.fendaro.togezer.data.trouvable.Empreintes
import fr.fendaro.togezer.data.trouvable.Macarons
import fr.fendaro.togezer.data.trouvable.RegleRessemblance

/**
 * Un contact sélectionnable dans l'écran Inviter. Vient soit d'un contact du device, soit d'un compte Togezer
 * (portant alors un `uid`), soit d'un contact saisi.
 *
 * `id` est un identifiant unique pour la liste / la sélection (préfixé "cn:" pour les contacts,
 * "uid:" pour les comptes Togezer, pour éviter les collisions).
 *
 * Le `contact` (destination d'envoi) est dérivé : `telephone ?: email ?: ""` — préférence téléphone,
 * repli e-mail.
 */
data class Destinataire(
    val id: String,
    val nom: String,
    val uid: String? = null,
    /** Photo de profil du compte Togezer (URL), si connue. */
    val photoURL: String? = null,
    /** Tous les téléphones connus du destinataire. */
    val telephones: List<String> = emptyList(),
    /** Toutes les adresses e-mail connues. */
    val emails: List<String> = emptyList(),
    /** Téléphone retenu — le premier mobile de [telephones], à défaut le premier, ou null. */
    val telephone: String? = mobileDabord(telephones),
    /** Identifiant du contact système (null hors carnet). */
    val contactIdentifier: String? = null,
    /** URI de la photo du contact, si disponible. */
    val photoUri: String? = null,
    /** Macarons du compte Togezer, ou null. */
    val macarons: Macarons? = null,
    /** Règle de ressemblance qui a reconnu ce destinataire, ou null. */
    val ressemblance: RegleRessemblance? = null,
) {
    /** Premier e-mail — la destination si pas de téléphone. */
    val email: String? get() = emails.firstOrNull()

    /** Le destinataire est-il déjà sur Togezer ? Dérivé de la seule présence d'un uid. */
    val surTogezer: Boolean get() = uid != null

    /** Coordonnées normalisées (téléphones + e-mails) — voir [Empreintes]. */
    val coordonneesNormalisees: Set<String>
        get() = (
            telephones.mapNotNull { Empreintes.normaliserTelephone(it) } +
            emails.mapNotNull { Empreintes.normaliserEmail(it) }
        ).toSet()

    /** Initiales affichées dans l'avatar — max 2 lettres. */
    val initiales: String
        get() = nom.split(" ")
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { it.firstOrNull()?.toString()?.uppercase() }
            .joinToString("")
            .ifEmpty { "?" }

    /** Destination d'envoi : téléphone si présent, sinon email ; vide si aucun des deux. */
    val contact: String get() = telephone ?: email ?: ""

    /**
     * The "cn:" and "uid:" prefixes keep a device contact id from colliding with an account uid
     * that has the same value.
     */
    companion object {
        /**
         * Premier téléphone **mobile** (normalisé en `+336` ou `+337`) de la liste, tel quel ; à défaut le premier.
         */
        fun mobileDabord(telephones: List<String>): String? {
            // A number whose normalisation fails is skipped here but can still be kept by the
            // fallback to the first raw number.
            val mobile = telephones.firstOrNull { brut ->
                val n = Empreintes.normaliserTelephone(brut) ?: return@firstOrNull false
                // Only normalised numbers are tested, so "06 12 34 56 78" counts as a mobile if
                // normaliserTelephone turns it into "+336…".
                n.startsWith("+336") || n.startsWith("+337")
            }
            // The raw string is returned, not the normalised form; with an empty list the result
            // is null.
            return mobile ?: telephones.firstOrNull()
        }

        /** Construit depuis un contact device. Son téléphone retenu sera son premier mobile. */
        fun depuisContact(c: AndroidContact) = Destinataire(
            id = "cn:${c.id}",
            nom = c.fullName,
            telephones = c.phones,
            emails = c.emails,
            contactIdentifier = c.id,
            photoUri = c.photoUri,
        )

        /** Construit depuis un compte déjà sur Togezer. */
        fun depuisCompte(c: CompteTrouvable) = Destinataire(
            id = "uid:${c.uid}",
            nom = c.nom,
            uid = c.uid,
            photoURL = c.photoURL,
            macarons = c.macarons
        )

        /**
         * Construit depuis un contact saisi (téléphone ou e-mail), avec son uid s'il est connu.
         * Une saisie contenant `@` est traitée comme un e-mail (mis en minuscules), sinon comme un téléphone.
         */
        fun depuisContactSaisi(id: String, nom: String, contact: String, uid: String? = null): Destinataire {
            val v = contact.trim()
            // Any "@" marks an email, so "a@b" is never stored as a phone.
            val estMail = "@" in v
            return Destinataire(
                id = id,
                nom = nom,
                uid = uid?.takeIf { it.isNotBlank() },
                telephones = if (estMail || v.isEmpty()) emptyList() else listOf(v),
                emails = if (estMail) listOf(v.lowercase()) else emptyList(),
            )
        }
    }
}
