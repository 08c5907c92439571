package fr.fendaro.togezer.data.potes

/** Les 4 catégories de réponse. */
enum class CategorieReponse { OUI, PEUT_ETRE, REFUS, EN_ATTENTE }
