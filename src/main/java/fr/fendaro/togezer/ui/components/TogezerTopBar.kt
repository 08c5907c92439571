/*
 * Builds the app's top bar in Compose. It shows a logo, an inbox button with a count badge,
 * optional language and help buttons, a caller-supplied orchestrator slot, an assistant button, an
 * optional points badge and shop button, an overflow menu and the profile avatar. The available
 * width and the length of the formatted points text go to RegleDeBarre.plan. The returned plan
 * gives a scale factor applied to sizes, spacing and fonts, and decides which optional elements
 * appear inline. Any of language, points, shop or help that the plan hides is offered instead as
 * an item in the "⋯" dropdown, and language changes go through LanguePreference while help starts
 * a tour through TooltipState.
 */
package fr.fendaro.togezer.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.R
import fr.fendaro.togezer.i18n.LanguePreference
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import fr.fendaro.togezer.ui.tooltip.TooltipState
import fr.fendaro.togezer.ui.tooltip.TourScreen
import fr.fendaro.togezer.ui.tooltip.helpTooltip

/**
 * Every callback defaults to a no-op and the counts default to 0, so a caller passes only what it
 * uses. onHauteur receives the bar's measured height in dp each time its size changes, and
 * orchestrateur is composed inside a box that carries the orchestrator tooltip anchor.
 */
@Composable
fun TogezerTopBar(
    inboxCount:          Int           = 0,
    pointsCount:         Int           = 0,
    avatarInitial:       String        = "G",
    avatarUrl:           String?       = null,
    avatarColor:         Color         = TogezerViolet,
    tourScreen:          TourScreen    = TourScreen.WELCOME,
    onInbox:             () -> Unit    = {},
    onPoints:            () -> Unit    = {},
    onProfile:           () -> Unit    = {},
    onLogo:              () -> Unit    = {},
    onShop:              () -> Unit    = {},
    onAssistant:         () -> Unit    = {},
    orchestrateur:       @Composable () -> Unit = {},
    onHauteur:           (Dp) -> Unit = {},
) {
    // The menu's language item calls plain helper functions that need a Context, so it is read
    // once here during composition and captured by the click lambdas.
    val context = LocalContext.current
    // The size callback is remembered with density and onHauteur as keys, so the same lambda
    // instance is reused across recompositions until one of them changes.
    val density = LocalDensity.current
    // Reports the measured height of the bar to the caller
    val onSize = remember(density, onHauteur) {
        { taille: IntSize -> onHauteur(with(density) { taille.height.toDp() }) }
    }
    // onSizeChanged comes before padding in the chain, so the reported height includes the 36 dp
    // top and 4 dp bottom padding. BoxWithConstraints supplies maxWidth for the layout plan.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(TogezerNight.copy(alpha = 0.97f))
            .onSizeChanged(onSize)
            .padding(top = 36.dp, bottom = 4.dp),
    ) {
        // maxWidth is passed as a raw dp number. The points length matters because the badge width
        // depends on it: 950 formats as "950" and 12500 as "12k", both three characters, while
        // 1000000 becomes "1000k", five characters.
        val barre = RegleDeBarre.plan(maxWidth.value, formatPoints(pointsCount).length)
        val echelle = barre.echelle
        // The menu's open state is kept per composition of this bar, and every menu item sets it
        // back to false before running its action.
        var menuOuvert by remember { mutableStateOf(false) }

        // The row has end padding but no start padding. The logo's -8 dp offset moves only where
        // it is drawn, not its slot in the row, so the spacing of the later elements is unchanged.
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .padding(end = 16.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp * echelle),
        ) {
            TogezerLogoImage(
                Modifier
                    .offset(x = -8.dp)
                    .height(36.dp * echelle)
                    .clickable { onLogo() }
                    .helpTooltip("logo"),
            )

            Box(
                modifier = Modifier.helpTooltip("inbox"),
                contentAlignment = Alignment.TopStart,
            ) {
                IconButton(
                    onClick  = onInbox,
                    modifier = Modifier.size(36.dp * echelle),
                ) {
                    Icon(
                        imageVector        = Icons.Default.Notifications,
                        contentDescription = "Notifications",
                        modifier           = Modifier.size(20.dp * echelle),
                        tint               = Color.White.copy(alpha = 0.7f),
                    )
                }
                // The badge appears only for a positive count, so zero or negative counts show
                // nothing. Counts above 9 are capped in the text: 10 and 250 both read "9+", while
                // 7 reads "7".
                if (inboxCount > 0) {
                    Badge(
                        modifier        = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = (-2).dp, y = 2.dp),
                        containerColor  = Error,
                        contentColor    = Color.White,
                    ) {
                        Text(
                            if (inboxCount > 9) "9+" else inboxCount.toString(),
                            fontSize   = 9.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }

            // The language and help buttons are drawn inline only when the plan allows it;
            // otherwise their actions are reached through the overflow menu below.
            if (barre.visible(ElementBarre.LANGUE)) DrapeauLangue(echelle)

            if (barre.visible(ElementBarre.AIDE)) BoutonAide(tourScreen, echelle)

            // Only the tooltip anchor is added here; the caller decides what orchestrateur draws.
            Box(
                modifier = Modifier.helpTooltip("orchestrator_toggle_inactive"),
                contentAlignment = Alignment.TopStart,
            ) {
                orchestrateur()
            }

            // The weighted spacer takes all leftover width, which pushes the assistant, points,
            // shop, menu and avatar to the end of the row.
            Spacer(Modifier.weight(1f))

            Box(
                modifier         = Modifier
                    .size(30.dp * echelle)
                    .clip(RoundedCornerShape(7.dp))
                    .background(TogezerViolet.copy(alpha = 0.25f))
                    .clickable { onAssistant() }
                    .helpTooltip("tgz_assistant")
                    .testTag("TogezerTopBar.btn.assistant"),
                contentAlignment = Alignment.Center,
            ) {
                Text("🤖", fontSize = 17.sp * echelle)
            }

            if (barre.visible(ElementBarre.POINTS)) BadgePoints(pointsCount, onPoints, echelle)

            if (barre.visible(ElementBarre.BOUTIQUE)) BoutonBoutique(onShop, echelle)

            // Each item in this menu is the complement of an inline element: it is listed only
            // when that element's visible check returns false. The menu itself is drawn only when
            // menuVisible is true.
            if (barre.menuVisible) {
                // The outer Box gives the DropdownMenu the button's position as its anchor.
                Box {
                    Box(
                        modifier = Modifier
                            .size(30.dp * echelle)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.08f))
                            .clickable { menuOuvert = true }
                            .testTag("TogezerTopBar.btn.menu"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("⋯", color = Color.White.copy(alpha = 0.7f), fontSize = 17.sp * echelle)
                    }
                    DropdownMenu(
                        expanded = menuOuvert,
                        onDismissRequest = { menuOuvert = false },
                    ) {
                        if (!barre.visible(ElementBarre.LANGUE)) {
                            DropdownMenuItem(
                                text = { Text(libelleLangueSuivante(context)) },
                                onClick = { menuOuvert = false; basculerLangue(context) },
                                leadingIcon = { Text(drapeauLangueSuivante(context), fontSize = 16.sp) },
                                modifier = Modifier.testTag("TogezerTopBar.menu.langue"),
                            )
                        }
                        // This item shows the same formatted value as BadgePoints, filled into the
                        // topbar_points string resource.
                        if (!barre.visible(ElementBarre.POINTS)) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.topbar_points, formatPoints(pointsCount))) },
                                onClick = { menuOuvert = false; onPoints() },
                                leadingIcon = { Text("⭐", fontSize = 16.sp) },
                                modifier = Modifier.testTag("TogezerTopBar.menu.points"),
                            )
                        }
                        if (!barre.visible(ElementBarre.BOUTIQUE)) {
                            DropdownMenuItem(
                                text = { Text("Boutique") },
                                onClick = { menuOuvert = false; onShop() },
                                leadingIcon = { Text("🛍️", fontSize = 16.sp) },
                                modifier = Modifier.testTag("TogezerTopBar.menu.boutique"),
                            )
                        }
                        // This calls the same TooltipState.startTour with the current tourScreen
                        // as the inline BoutonAide does.
                        if (!barre.visible(ElementBarre.AIDE)) {
                            DropdownMenuItem(
                                text = { Text("Aide") },
                                onClick = { menuOuvert = false; TooltipState.startTour(tourScreen) },
                                leadingIcon = { Text("ⓘ", fontSize = 16.sp) },
                                modifier = Modifier.testTag("TogezerTopBar.menu.aide"),
                            )
                        }
                    }
                }
            }

            Box(
                modifier         = Modifier
                    .size(30.dp * echelle)
                    .clip(RoundedCornerShape(7.dp))
                    .background(avatarColor)
                    .clickable { onProfile() }
                    .helpTooltip("profile")
                    .testTag("Barre.btn.profil"),
                contentAlignment = Alignment.Center,
            ) {
                // A null or blank URL falls back to the uppercased initial, for example the
                // default "G". A non-blank URL is loaded by Coil's AsyncImage and cropped to fill
                // the clipped square.
                if (!avatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model              = avatarUrl,
                        contentDescription = "Avatar",
                        modifier           = Modifier.fillMaxSize(),
                        contentScale       = ContentScale.Crop,
                    )
                } else {
                    Text(
                        text       = avatarInitial.uppercase(),
                        color      = Color.White,
                        fontSize   = 12.sp * echelle,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Toggles between two codes. An effective code of "en" leads to "fr", and any other code,
 * including "fr", leads to "en".
 */
private fun langueSuivante(ctx: Context): String =
    if (LanguePreference.codeEffectif(ctx) == "en") "fr" else "en"

/**
 * The flag and label describe the language a tap will switch to, not the current one. While
 * English is effective they show 🇫🇷 and "Français".
 */
private fun drapeauLangueSuivante(ctx: Context): String =
    if (langueSuivante(ctx) == "en") "🇬🇧" else "🇫🇷"

private fun libelleLangueSuivante(ctx: Context): String =
    if (langueSuivante(ctx) == "en") "English" else "Français"

/**
 * The target is computed from the effective code at click time, so repeated taps alternate between
 * "fr" and "en".
 */
private fun basculerLangue(ctx: Context) {
    LanguePreference.definir(ctx, langueSuivante(ctx))
}

/**
 * Inline language button. The context is read during composition and used by the click lambda, and
 * the glyph shows the flag of the language that a tap would switch to.
 */
@Composable
private fun DrapeauLangue(echelle: Float) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .size(36.dp * echelle)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.08f))
            .clickable { basculerLangue(context) }
            .helpTooltip("language")
            .testTag("TogezerTopBar.btn.langue"),
        contentAlignment = Alignment.Center,
    ) {
        Text(drapeauLangueSuivante(context), fontSize = 17.sp * echelle)
    }
}

/**
 * Starts the guided tour for the screen passed in by the caller. The tour state lives in the
 * shared TooltipState object rather than in this composable.
 */
@Composable
private fun BoutonAide(screen: TourScreen, echelle: Float) {
    Box(
        modifier = Modifier
            .size(36.dp * echelle)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.08f))
            .clickable { TooltipState.startTour(screen) }
            .helpTooltip("info_tour")
            .testTag("TogezerTopBar.btn.aide"),
        contentAlignment = Alignment.Center,
    ) {
        Text("ⓘ", color = Color.White.copy(alpha = 0.7f), fontSize = 17.sp * echelle)
    }
}

/**
 * The 99 dp corner radius makes the pill's ends fully round at these heights. Padding comes after
 * background and clickable in the chain, so both the tinted area and the touch target include the
 * padding around the star and number.
 */
@Composable
private fun BadgePoints(
    pointsCount: Int,
    onPoints:    () -> Unit,
    echelle:     Float,
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .clickable { onPoints() }
            .helpTooltip("points")
            .padding(horizontal = 10.dp * echelle, vertical = 5.dp * echelle)
            .testTag("TogezerTopBar.btn.points"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp * echelle),
    ) {
        Text("⭐", fontSize = 11.sp * echelle)
        Text(
            text       = formatPoints(pointsCount),
            color      = TogezerGold,
            fontSize   = 12.sp * echelle,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Same scaled 30 dp rounded square as the assistant and avatar buttons, with a pink tint. It calls
 * onShop directly, just like the shop item in the overflow menu.
 */
@Composable
private fun BoutonBoutique(onShop: () -> Unit, echelle: Float) {
    Box(
        modifier = Modifier
            .size(30.dp * echelle)
            .clip(RoundedCornerShape(7.dp))
            .background(TogezerPink.copy(alpha = 0.15f))
            .clickable { onShop() }
            .testTag("TogezerTopBar.btn.boutique"),
        contentAlignment = Alignment.Center,
    ) {
        Text("🛍️", fontSize = 16.sp * echelle)
    }
}

/**
 * Integer division truncates: 1000 gives "1k", 1999 also gives "1k", and 12500 gives "12k". Values
 * under 1000, including negatives such as -1500, are printed unchanged.
 */
private fun formatPoints(pts: Int): String = when {
    pts >= 1000 -> "${pts / 1000}k"
    else        -> "$pts"
}
