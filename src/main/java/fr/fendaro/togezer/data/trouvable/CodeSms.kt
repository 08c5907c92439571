package fr.fendaro.togezer.data.trouvable

/** État d'un code SMS de vérification d'un numéro. */
data class CodeSms(
    /** Le code vient d'être envoyé par SMS. */
    val envoye: Boolean,
    /** Le numéro était déjà vérifié. */
    val dejaVerifie: Boolean,
    /** Validité du code en secondes. */
    val expireDansSecondes: Int,
)
