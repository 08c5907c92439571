/*
 * Draws the Creator program screen in Jetpack Compose, plus a small badge chip that other screens
 * can reuse. CreatorProgramScreen takes a CreatorBadgeInfo and passes its isCreator flag and
 * optional creatorSince date to private sections stacked in one scrolling column: hero, benefits,
 * membership date and joining criteria. Besides the scroll position and a date formatter, nothing
 * is remembered, so every section is rebuilt from the badge on each recomposition. onDismiss is
 * called only from the close button in the top bar.
 */
package fr.fendaro.togezer.features.gamification

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// MARK: - Creator Badge Chip

@Composable
fun CreatorBadgeChip(compact: Boolean = false) {
    val gold = TogezerGold
    // With compact set, the horizontal padding drops from 10 to 6 dp and the label is left out, so
    // only the trophy shows. The fill and border are the same gold at 12% and 30% alpha.
    Row(
        modifier = Modifier
            .background(gold.copy(alpha = 0.12f), CircleShape)
            .border(1.dp, gold.copy(alpha = 0.30f), CircleShape)
            .padding(horizontal = if (compact) 6.dp else 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The emoji shrinks from 13 to 11 sp in compact mode so the chip stays short inside dense
        // rows.
        Text("🏆", fontSize = if (compact) 11.sp else 13.sp)
        if (!compact) {
            Text("Creator", color = gold, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }
    }
}

// MARK: - Creator Program Screen

@Composable
fun CreatorProgramScreen(badge: CreatorBadgeInfo, onDismiss: () -> Unit) {
    // This one dark color fills both the Scaffold container and the TopAppBar, so the bar and the
    // content show no seam.
    val bg = Color(0xFF090E1F)
    val gold = TogezerGold

    Scaffold(
        containerColor = bg,
        topBar = {
            TopAppBar(
                title = { Text("Programme Creator", fontWeight = FontWeight.Black, fontSize = 16.sp, color = Color.White) },
                actions = {
                    IconButton(onClick = onDismiss) {
                        // The icon is tinted white at 70% alpha; contentDescription gives screen
                        // readers a label for the only exit action.
                        Icon(Icons.Filled.Close, contentDescription = "Fermer", tint = Color.White.copy(alpha = 0.7f))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The column's spacedBy(28.dp) also applies after this spacer, so the hero starts 8 +
            // 28 dp below the top bar. innerPadding is applied before verticalScroll, so the
            // scrolling area begins below the bar.
            Spacer(Modifier.height(8.dp))

            // Hero
            HeroSection(badge = badge, gold = gold)

            // Benefits
            BenefitsSection(isCreator = badge.isCreator)

            // Since
            badge.creatorSince?.let { since ->
                SinceSection(date = since)
            }

            // How to join
            if (!badge.isCreator) {
                // The membership date depends only on creatorSince, and this section depends only
                // on isCreator. A non-creator with a date therefore sees both, and a creator with
                // a null date sees only the hero and benefits.
                HowToJoinSection(gold = gold)
            }

            // Gives 40 dp of space after the last card (plus the 28 dp gap) so it does not end
            // flush with the bottom edge when fully scrolled.
            Spacer(Modifier.height(40.dp))
        }
    }
}

// MARK: - Hero

@Composable
private fun HeroSection(badge: CreatorBadgeInfo, gold: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Box draws its children in order and centers them all, so the 140 dp halo is drawn first,
        // then the 110 dp inner disc, then the emoji on top. The two alphas add up to a brighter
        // core.
        Box(
            modifier = Modifier.size(140.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(modifier = Modifier.size(140.dp).background(gold.copy(alpha = 0.06f), CircleShape))
            Box(modifier = Modifier.size(110.dp).background(gold.copy(alpha = 0.10f), CircleShape))
            Text("🏆", fontSize = 56.sp)
        }

        // Creators get a congratulation text and the full-size chip; everyone else gets the
        // program pitch and no chip.
        if (badge.isCreator) {
            Text("Tu es Togezer Creator !", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text("Tu fais partie des meilleurs organisateurs Togezer cette semaine.", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 20.dp))
            CreatorBadgeChip(compact = false)
        } else {
            Text("Programme Creator Togezer", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text(
                "Les meilleurs organisateurs chaque semaine reçoivent le badge Creator et des avantages exclusifs.",
                color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }
    }
}

// MARK: - Benefits

@Composable
private fun BenefitsSection(isCreator: Boolean) {
    val gold = TogezerGold
    val cyan = TogezerCyan
    val pink = TogezerPink
    val mint = TogezerMint

    // Each entry is an emoji, a label and an accent color; gold is used for two rows, so colors do
    // not mark unique benefits.
    val benefits = listOf(
        Triple("🏆", "Badge Creator sur ton profil", gold),
        Triple("🚀", "Accès anticipé aux nouvelles features", cyan),
        Triple("💬", "Canal Creator privé (Discord)", pink),
        Triple("📰", "Mentionné dans notre newsletter mensuelle", gold),
        Triple("🎯", "Ligne directe avec l'équipe Togezer", mint),
    )

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("AVANTAGES CREATOR", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        // Destructures each Triple in order, so changing the element order in the list would swap
        // the arguments.
        benefits.forEach { (emoji, label, color) ->
            BenefitRow(emoji = emoji, label = label, color = color, isCreator = isCreator)
        }
    }
}

@Composable
private fun BenefitRow(emoji: String, label: String, color: Color, isCreator: Boolean) {
    // isCreator switches the row from neutral white (4% fill, 6% border) to its accent color (6%
    // fill, 18% border), so the same list reads as unlocked or not.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isCreator) color.copy(alpha = 0.06f) else Color.White.copy(alpha = 0.04f),
                RoundedCornerShape(12.dp),
            )
            .border(1.dp, if (isCreator) color.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 36 dp width keeps labels aligned across rows whatever the emoji glyph width.
        // The label's weight(1f) takes the rest of the row and pushes the check icon to the end.
        Text(emoji, fontSize = 22.sp, modifier = Modifier.width(36.dp))
        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, modifier = Modifier.weight(1f))
        if (isCreator) {
            // The icon is decorative, so it has no content description. It appears only for
            // creators, in the row's accent color.
            Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
        }
    }
}

// MARK: - Since

@Composable
private fun SinceSection(date: Date) {
    // remember keeps a single SimpleDateFormat for this composable instead of building one on
    // every recomposition. The fixed French locale prints month names in French on any device,
    // using the day without a leading zero, the full month and a four-digit year. No time zone is
    // set, so the device default decides the day shown.
    val formatter = remember { SimpleDateFormat("d MMMM yyyy", Locale.FRANCE) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Creator depuis", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        Text(
            formatter.format(date),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// MARK: - How to Join

@Composable
private fun HowToJoinSection(gold: Color) {
    // Uses the same gold 6% fill and 18% border as a creator's benefit rows, so the joining card
    // matches the unlocked styling.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(gold.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .border(1.dp, gold.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("COMMENT DEVENIR CREATOR", color = gold, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        Text("Chaque semaine, nous récompensons les organisateurs les plus actifs :", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        // The criteria are fixed strings shown as-is; nothing here checks them against the user's
        // actual activity.
        listOf(
            "📅 Créer au moins 3 événements par semaine",
            "👥 Inviter au moins 10 personnes uniques",
            "💜 Recevoir 5 coups de coeur",
            "⭐ Maintenir un taux de participation > 70%",
        ).forEach { tip ->
            Text(tip, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        }
    }
}
