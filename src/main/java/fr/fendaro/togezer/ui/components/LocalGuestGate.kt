package fr.fendaro.togezer.ui.components

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Le GuestGate du shell (MainContentByAuth), donné aux écrans des onglets que la navigation
 * ouvre sans argument (SpotsScreen → CDCFeedScreen, le fil des pulses). Hors du shell, un
 * contrôleur sans hôte : l'action d'un invité reste en attente.
 */
val LocalGuestGate = staticCompositionLocalOf { GuestGateController() }
