package fr.fendaro.togezer.data.tchatgz

/** Catégories de fils du tchat. */
enum class CategorieFil { TOUS, EVENTS, BANDES, POTES }
