/*
 * Four display cases, each a distinct choice for showing an entry.
 */
package fr.fendaro.togezer.data.potes

enum class AffichageEntree {
    INVITATION_A_REPONDRE,
    REPONSE_DONNEE,
    REPONSES_RECUES,
    ORDINAIRE,
}
