package fr.fendaro.togezer.features.invite

// Valeur par défaut de contentType d'items() : aucun type de contenu.
private val SectionAInviterCleParDefaut: (Any?) -> Any? = { null }
