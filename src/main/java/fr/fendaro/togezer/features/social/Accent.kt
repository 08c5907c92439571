package fr.fendaro.togezer.features.social

import fr.fendaro.togezer.ui.theme.TogezerMint

/** The social screens' accent colour (pay, DNA, replay, enrichments, group mobility). */
internal val accent = TogezerMint
