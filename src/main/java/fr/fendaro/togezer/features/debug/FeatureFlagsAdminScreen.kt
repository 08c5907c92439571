/*
 * Renders a debug screen that lists three fixed groups of feature flags, each under a tinted
 * section header, with one switch row per flag. Each row subscribes to its flag's value through
 * FeatureFlags.observe and writes changes back through FeatureFlags.set, so the switch reflects
 * whatever the store currently holds. A reset action in the top bar only raises a confirmation
 * dialog, and FeatureFlags.resetAll runs only when that dialog is confirmed. Closing is delegated
 * to the caller through onDismiss, and the composable holds no flag state itself apart from the
 * dialog's visibility.
 */
package fr.fendaro.togezer.features.debug

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Écran admin des feature flags TZR. Affiche les flags listés,
 * leur état actuel, et permet de les toggler en live. L'état de chaque
 * flag est observé via son flow, ce qui déclenche une recomposition
 * automatique.
 *
 * Voir [FeatureFlags] pour les keys/defaults.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeatureFlagsAdminScreen(onDismiss: () -> Unit) {
    // The Android context is read once here and handed to every row and to the reset call, because
    // FeatureFlags needs it for both reading and writing.
    val context = LocalContext.current
    // One colour is shared by the top bar and the scaffold container, so the bar blends into the
    // page rather than showing as a separate band.
    val background = Color(0xFF090E1F)
    // remember builds each list once and keeps it across recompositions. List order is display
    // order, and each list is rendered below its own header further down.
    val flags = remember {
        listOf(
            FeatureFlags.Flag.AI_FEATURES_GLOBAL,
            FeatureFlags.Flag.LOCATION_SHARING,
            FeatureFlags.Flag.PUSH_NOTIFICATIONS,
        )
    }
    val betaFlags = remember {
        listOf(
            FeatureFlags.Flag.APP_LOCK,
            FeatureFlags.Flag.PHOTO_EDITOR,
            FeatureFlags.Flag.STORY_KIT,
            FeatureFlags.Flag.INSTAX_PRINT,
            FeatureFlags.Flag.EVENT_PHOTO_GALLERY,
            FeatureFlags.Flag.AMBASSADOR_BADGE,
            FeatureFlags.Flag.CREATOR_PROGRAM,
            FeatureFlags.Flag.AI_EXPERIENCE_SUGGESTIONS,
        )
    }
    val futureFlags = remember {
        listOf(
            FeatureFlags.Flag.BAND_NFC_TAG,
            FeatureFlags.Flag.BAND_WRAPPED,
            FeatureFlags.Flag.TOGEZER_PASSPORT,
            FeatureFlags.Flag.SOCIAL_PREDICTOR,
            FeatureFlags.Flag.ZEN_PLAN,
            FeatureFlags.Flag.DISPO_NOW,
        )
    }
    // This flag only controls whether the confirmation dialog is shown. Plain remember keeps it
    // across recompositions but not across a configuration change, which closes an open dialog.
    var showResetDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = "DEBUG FLAGS",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "TZR FeatureFlags admin",
                            color = Color.Gray,
                            fontSize = 9.sp,
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { showResetDialog = true }) {
                        // Tapping refresh only opens the dialog. No flag is touched until the user
                        // confirms.
                        Icon(Icons.Default.Refresh, contentDescription = "Reset", tint = TogezerGold)
                    }
                    IconButton(onClick = onDismiss) {
                        // The screen does not remove itself. Closing depends entirely on what the
                        // caller does in onDismiss.
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = background),
            )
        },
        containerColor = background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // SECTION 1 — IA / API
            item {
                SectionHeader(
                    title = "INTELLIGENCE ARTIFICIELLE",
                    subtitle = "Flag global IA — désactive toutes les routes /api/ai/*",
                    accentColor = Color(0xFF6C63FF),
                )
            }
            // The rows carry no explicit key, so each one is identified by its position within the
            // lazy list.
            items(flags) { flag -> FlagRow(flag, context) }

            // SECTION 1b — WIP / B2-B7
            item {
                SectionHeader(
                    title = "EN DÉVELOPPEMENT (B2-B7)",
                    subtitle = "Désactivés par défaut — flip vers ON quand le chantier livre",
                    accentColor = Color(0xFFFF6B9D),
                )
            }
            items(betaFlags) { flag -> FlagRow(flag, context) }

            // SECTION 2 — Roadmap futures
            item {
                SectionHeader(
                    title = "FUTURISME (silent launch)",
                    subtitle = "UI + API stubbées, switches gatés ici. Activation séquencée.",
                    accentColor = TogezerGold,
                )
            }
            items(futureFlags) { flag -> FlagRow(flag, context) }

            // Footer hint
            item {
                Spacer(Modifier.height(16.dp))
                // The footer makes clear that these switches only change client-side values.
                // Backend behaviour is governed by a separate setting that this screen does not
                // touch.
                Text(
                    text = "💡 Astuce : ces flags ne touchent QUE le client (Android).\n" +
                            "Pour les flags backend, voir FEATURE_AI_MODE_ENABLED côté VPS.",
                    color = Color.Gray,
                    fontSize = 9.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    // The dialog is composed after the Scaffold, so it appears above the whole screen whenever
    // showResetDialog is true.
    if (showResetDialog) {
        // Confirming calls resetAll and then hides the dialog. Tapping outside or pressing ANNULER
        // only hides it. The rows show the reset values only if their observed flows emit them.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    FeatureFlags.resetAll(context)
                    showResetDialog = false
                }) { Text("RESET TOUT", color = Color(0xFFFF6B6B)) }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) { Text("ANNULER") }
            },
            title = { Text("Reset feature flags ?", color = Color.White, fontWeight = FontWeight.Bold) },
            text = { Text("Tous les flags reviennent à leur valeur par défaut.", color = Color.Gray) },
        )
    }
}

/**
 * A header block tinted with its accent colour at 8% opacity, which lets the three sections be
 * told apart. It is internal, so other screens in the module can reuse it.
 */
@Composable
internal fun SectionHeader(title: String, subtitle: String, accentColor: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(accentColor.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text = title,
            color = accentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.5.sp,
        )
        Text(
            text = subtitle,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun FlagRow(flag: FeatureFlags.Flag, context: android.content.Context) {
    // collectAsState turns the flag's state flow into Compose State. Each value the flow emits
    // recomposes this row alone, not the whole list.
    val enabled by FeatureFlags.observe(context, flag).collectAsState()
    // The badge is driven by this comparison with the flag's default. For example, a flag whose
    // default is false but which is currently true shows "modifié", and setting it back to false
    // hides the badge.
    val changed = enabled != flag.default
    // The row background turns mint whenever the flag is on, whatever its default.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = if (enabled) TogezerMint.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.03f),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the spacer and switch leave free,
            // which keeps the switch pinned to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = flag.label,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (changed) {
                        Text(
                            text = "modifié",
                            color = TogezerGold,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .background(TogezerGold.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        )
                    }
                }
                Text(
                    text = flag.description,
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                )
                // This line shows the raw storage key and the default value. For example, a flag
                // whose default is true reads "key=… · default=ON".
                Text(
                    text = "key=${flag.key} · default=${if (flag.default) "ON" else "OFF"}",
                    color = Color.White.copy(alpha = 0.35f),
                    fontSize = 9.sp,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The switch is controlled: checked always comes from the observed value, and
            // onCheckedChange only asks FeatureFlags.set to store the new value. The switch
            // visibly moves only once the flow emits that value back.
            Switch(
                checked = enabled,
                onCheckedChange = { FeatureFlags.set(context, flag, it) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = TogezerMint,
                    checkedTrackColor = TogezerMint.copy(alpha = 0.4f),
                ),
            )
        }
    }
}
