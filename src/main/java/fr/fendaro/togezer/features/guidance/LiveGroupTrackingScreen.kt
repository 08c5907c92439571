package fr.fendaro.togezer.features.guidance

import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight

/**
 * Screen palette aliases taken from the app theme.
 */
private val BG = TogezerNight
private val Green = TogezerMint
private val Violet = TogezerMint
