package fr.fendaro.togezer.data.trouvable

/**
 * Carries the HTTP status and error text from Trouvable; retryAfter lets a 429 set how long to
 * stop calling.
 */
class RefusTrouvable(
    val code: Int,
    val erreur: String,
    val champ: String? = null,
    /** secondes d'attente indiquées par le serveur */
    val retryAfter: Int? = null,
    cause: Throwable? = null,
) : Exception("HTTP $code : $erreur", cause)
