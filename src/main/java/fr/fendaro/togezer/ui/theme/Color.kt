package fr.fendaro.togezer.ui.theme

import androidx.compose.ui.graphics.Color

/** Charte Togezer « Night + accents » (Mint · Pink · Cyan + Gold secondaire). */

// Tons profonds de l'écran
val TogezerNight = Color(0xFF012125)      // base écran
/**
 * Surface tier used for cards, one step lighter than TogezerNight.
 */
val TogezerDark2 = Color(0xFF06282C)      // cartes / surfaces

// Les 4 accents (Gold secondaire pour récompense)
val TogezerMint  = Color(0xFF3AF4B0)      // primaire, CTA, temps
/**
 * This exact value is what texteOngletActif compares against, so a pink that is only close to it
 * keeps the accent as text colour.
 */
val TogezerPink  = Color(0xFFF14F9B)      // social
val TogezerCyan  = Color(0xFF0BF7F8)      // géoloc
val TogezerGold  = Color(0xFFEFC245)      // secondaire, récompense

// Texte
val TogezerWhite = Color(0xFFFCFBFB)
val TogezerGrey  = Color(0xFF677E78)

// Compat ancien nommage
val TogezerViolet = TogezerMint
/**
 * The old names are aliases, not separate colours: changing an accent also changes every token
 * built on its alias.
 */
val TogezerCoral  = TogezerPink
val TogezerYellow = TogezerGold
val TogezerTeal   = TogezerCyan

/**
 * Un onglet actif prend la couleur de son accent.
 * Sur rose, le texte passe sur TogezerPinkTexte ; sur les autres
 * tokens (mint/cyan/gold) le texte conserve l'accent.
 */
val TogezerPinkTexte = Color(0xFFF369AA)

/** Couleur du texte d'un onglet actif selon son accent. Rose => TogezerPinkTexte, sinon l'accent. */
fun texteOngletActif(couleur: Color): Color =
    if (couleur == TogezerPink) TogezerPinkTexte else couleur

/** Couleur du LIBELLE d'une tab logo de la barre basse quand elle n'est pas active :
 *  texte blanc semi-opaque (60%), lisible sur le fond sombre, jamais l'accent. */
val LibelleBarreInactif = Color.White.copy(alpha = 0.6f)

// ===== Surfaces / fond (mappe sur les 3 tokens canoniques) =====
val BackgroundDark      = TogezerNight     // surfacePrimary
val SurfaceDark         = TogezerDark2     // surfaceSecondary
val SurfaceVariant      = Color(0xFF123C40) // surfaceElevated
val OnBackground        = TogezerWhite     // textPrimary
val OnSurfaceMuted      = TogezerGrey      // textSecondary

// ===== Sémantiques =====
val Success = Color(0xFF33C759)
val Error   = Color(0xFFFF3B30)
val Warning = Color(0xFFFFC207)
val Info    = Color(0xFF0A84FF)

// ===== Tokens SÉMANTIQUES =====

/** CTA primaires (boutons, FAB, actions principales, onglets institutionnels). */
val ActionPrimary = TogezerViolet

/** CTA secondaires ou états sélectionnés — actuellement blanc cassé. */
val ActionSecondary = OnBackground

/** Actions destructives — delete, leave, kick, deactivate. */
val ActionDestructive = Error

/** Contenus liés au social. */
val ContentSocial = TogezerCoral

/** Contenus liés à la localisation. */
val ContentLocation = TogezerTeal

/** Contenus liés au temps. */
val ContentTime = ActionPrimary

/** Contenus liés aux récompenses. */
val ContentReward = TogezerYellow

/** Surfaces principales / secondaires / élevées (3 niveaux de profondeur). */
val SurfacePrimary   = BackgroundDark
/**
 * Three depth levels, from darkest (SurfacePrimary) to lightest (SurfaceElevated).
 */
val SurfaceSecondary = SurfaceDark
val SurfaceElevated  = SurfaceVariant

/** Texte : primaire, secondaire, inversé (sur fond accent). */
val TextPrimary   = ActionSecondary
val TextSecondary = OnSurfaceMuted
/**
 * Inverse text is the darkest surface colour so it reads on a solid accent background.
 */
val TextInverse   = SurfacePrimary

// ===== Palettes 50-700 =====
//
//  - paliers 50 à 300 : l'accent en transparence (5 à 30 %)
//  - un palier 500 = couleur pleine
//  - un palier 700 = variante plus sombre de l'accent

// Mint (ContentTime)
val Mint50  = ContentTime.copy(alpha = 0.05f)
/**
 * Tiers 50–300 only change alpha, so they blend with whatever sits underneath instead of being
 * fixed colours.
 */
val Mint100 = ContentTime.copy(alpha = 0.10f)
val Mint200 = ContentTime.copy(alpha = 0.20f)
val Mint300 = ContentTime.copy(alpha = 0.30f)
val Mint500 = ContentTime
/**
 * Unlike the lighter tiers, 700 and 900 are fixed opaque values and do not follow a change to
 * ContentTime.
 */
val Mint700 = Color(0xFF26B380)
val Mint900 = Color(0xFF1A8059)

// Pink (ContentSocial)
val Pink50  = ContentSocial.copy(alpha = 0.05f)
val Pink100 = ContentSocial.copy(alpha = 0.10f)
val Pink200 = ContentSocial.copy(alpha = 0.20f)
val Pink300 = ContentSocial.copy(alpha = 0.30f)
val Pink500 = ContentSocial
val Pink700 = Color(0xFFCC3380)

// Cyan (ContentLocation)
val Cyan50  = ContentLocation.copy(alpha = 0.05f)
val Cyan100 = ContentLocation.copy(alpha = 0.10f)
val Cyan200 = ContentLocation.copy(alpha = 0.20f)
val Cyan300 = ContentLocation.copy(alpha = 0.30f)
val Cyan500 = ContentLocation
val Cyan700 = Color(0xFF08B3B8)

// Gold (ContentReward)
val Gold50  = ContentReward.copy(alpha = 0.05f)
val Gold100 = ContentReward.copy(alpha = 0.10f)
val Gold200 = ContentReward.copy(alpha = 0.20f)
val Gold300 = ContentReward.copy(alpha = 0.30f)
val Gold500 = ContentReward
val Gold700 = Color(0xFFCC9926)

// ===== Noms repris par d'autres écrans (alias des tokens ci-dessus) =====
val TogezerDark3         = SurfaceVariant             // 3e ton profond, après Night et Dark2
val TogezerMintDim       = TogezerMint.copy(alpha = 0.15f) // fond d'un choix mint sélectionné
val TogezerTextSecondary = TextSecondary
val BackgroundCard       = SurfaceDark
val AccentEmerald        = TogezerMint
val LatteGold            = TogezerGold
val SilverMist           = TogezerGrey
val SoftWhite            = TogezerWhite
val green1               = Success                    // disponible
val red1                 = Error                      // indisponible
