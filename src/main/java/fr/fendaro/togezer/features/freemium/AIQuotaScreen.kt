package fr.fendaro.togezer.features.freemium

import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Accent colour for this screen, bound to the mint theme colour despite its name.
 */
private val AccentViolet = TogezerMint
