package fr.fendaro.togezer.data.bandes

// La forme typée d'une dissolution en cours (cf. DissolutionBande). `parUID`
// peut être null quand aucun initiateur n'est nommé.
data class Dissolution(val parUID: String?, val echeanceMs: Long)
