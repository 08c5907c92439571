package fr.fendaro.togezer.ui.theme

import androidx.compose.ui.text.font.FontFamily

/** Famille « Inter » : aucune police n'est embarquée, la sans-serif de l'appareil en tient lieu. */
val Inter: FontFamily = FontFamily.SansSerif
