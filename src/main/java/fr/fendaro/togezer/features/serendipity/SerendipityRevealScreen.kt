package fr.fendaro.togezer.features.serendipity

import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint

// ════════════════════════════════════════════════════════════════
// FICHIER : SerendipityRevealScreen.kt
// MODULE : features/serendipity
// ════════════════════════════════════════════════════════════════

private val Teal = TogezerCyan
private val Mint = TogezerMint
/**
 * Violet takes the same colour value as Mint.
 */
private val Violet = TogezerMint
