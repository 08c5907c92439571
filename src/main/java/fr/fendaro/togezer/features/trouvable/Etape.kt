/*
 * Steps of the phone flow; declarerTelephone sets PROPOSER_VERIFICATION for unverified numbers.
 */
package fr.fendaro.togezer.features.trouvable

internal enum class Etape { SAISIE, PROPOSER_VERIFICATION, CODE }
