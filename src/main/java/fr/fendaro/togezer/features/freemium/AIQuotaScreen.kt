package fr.fendaro.togezer.features.freemium

import fr.fendaro.togezer.ui.theme.togezerMint

/**
 * Accent colour for this screen, bound to the mint theme colour despite its name.
 */
private val AccentViolet = togezerMint
