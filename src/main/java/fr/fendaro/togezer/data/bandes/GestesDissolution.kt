package fr.fendaro.togezer.data.bandes

// Les deux gestes offerts sur une carte de dissolution, selon le type du ping.
enum class GestesDissolution { REPRENDRE_OU_LAISSER, EFFACER_OU_GARDER }
