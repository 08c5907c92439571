/*
 * Immutable holder of three integer counts: envoyees, sansCompte and echecs.
 */
package fr.fendaro.togezer.features.detail

internal data class BilanRelance(val envoyees: Int, val sansCompte: Int, val echecs: Int)
