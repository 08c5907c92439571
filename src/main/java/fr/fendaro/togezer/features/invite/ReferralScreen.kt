/*
 * Shows a full-screen referral page for the signed-in user. A one-time effect reads the user's
 * Firestore "users" document into the remembered referralCode and inviteCount values. Those two
 * values drive the hero, the progress bar, the code box and the share text. A separate showDialog
 * flag opens a full-width recipient picker above the page. RewardRow draws each reward card, and
 * the close action goes only through the caller's onDismiss.
 */
package fr.fendaro.togezer.features.invite

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.invite.LienInvitation
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import fr.fendaro.togezer.ui.theme.TogezerYellow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Takes only the close callback and loads everything else itself, so callers pass no user data.
 * Until the Firestore read finishes, the page renders with an empty code and a zero count.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReferralScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty, so the code box is blank and shareText carries an empty code until the effect
    // below sets it.
    var referralCode by remember { mutableStateOf("") }
    var inviteCount by remember { mutableIntStateOf(0) }
    // Recomputed on each recomposition from inviteCount, and five switches the emoji, the title
    // and the bar colour. For example, a count of 4 gives false, 🎁 and a violet bar, while 5 or
    // more gives true, 🏆 and a yellow bar.
    val isComplete = inviteCount >= 5
    var showDialog by remember { mutableStateOf(false) }

    // Selecteur de destinataires (invitation SMS/email)
    if (showDialog) {
        // usePlatformDefaultWidth = false lets the picker use the full screen width instead of the
        // platform dialog width. Both the outside-dismiss path and the picker's own onDismiss
        // clear showDialog, which removes the dialog from composition.
        Dialog(onDismissRequest = { showDialog = false }, properties = DialogProperties(
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false,
        )) {
            SelecteurDestinataires(
                contexte = ContexteInvitation.Parrainage,
                titre = stringResource(R.string.selecteur_parrainage_titre),
                onDismiss = { showDialog = false },
                sousTitre = stringResource(R.string.selecteur_parrainage_sous_titre),
            )
        }
    }

    // Keyed on Unit, so the user document is read once per time the screen enters composition, not
    // on every recomposition. With no signed-in user the effect returns early and the code stays
    // empty and the count stays 0. A failed get() ends the effect early and leaves both values
    // as they were.
    LaunchedEffect(Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        val doc = try {
            // await suspends the effect until the Firestore task completes. Any failure other than
            // cancellation lands in the generic catch below.
            FirebaseFirestore.getInstance().collection("users").document(uid).get().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@LaunchedEffect
        }
        // Falls back to the first eight characters of the uid, upper-cased, when the field is
        // absent. For example, uid "abcd1234xyz" gives "ABCD1234", and a uid shorter than eight
        // characters is used whole.
        referralCode = doc.getString("referralCode") ?: uid.take(8).uppercase()
        // A missing field counts as 0, and the stored Long is narrowed to Int for display and the
        // progress ratio.
        inviteCount = (doc.getLong("inviteAcceptCount") ?: 0L).toInt()
    }

    // Rebuilt on every recomposition, so it follows referralCode once loaded. Before then it
    // embeds an empty code in both the sentence and the link from LienInvitation.lienParrainage.
    val shareText = "Rejoins-moi sur Togezer avec mon code $referralCode ! 🎉 ${LienInvitation.lienParrainage(referralCode)}"

    Scaffold(
        topBar = {
            @Suppress("DEPRECATION")
            TopAppBar(
                title = { Text(stringResource(R.string.referral_title), fontWeight = FontWeight.Bold) },
                actions = { IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Fermer") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground),
            )
        },
        containerColor = BackgroundDark,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Hero
            item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (isComplete) "🏆" else "🎁",
                        fontSize = 56.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (isComplete) "Ambassadeur Togezer !" else "Parraine tes amis",
                        color = OnBackground, fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
                    )

                    // Progress
                    Text(
                        "$inviteCount/5 amis parrainés",
                        color = OnSurfaceMuted, fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { (inviteCount / 5f).coerceIn(0f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth(0.6f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = if (isComplete) TogezerYellow else TogezerViolet,
                        trackColor = Color.White.copy(alpha = 0.08f),
                    )
                }
            }

            // Code box
            item {
                Surface(shape = RoundedCornerShape(14.dp), color = TogezerViolet.copy(alpha = 0.1f)) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("TON CODE", fontSize = 10.sp, fontWeight = FontWeight.Black, color = OnSurfaceMuted.copy(alpha = 0.4f))
                        // Shows whatever the effect stored, either the Firestore field or the uid
                        // fallback, and stays empty if the read failed or no user is signed in.
                        Text(referralCode, fontSize = 28.sp, fontWeight = FontWeight.Black, color = TogezerViolet, letterSpacing = 4.sp)
                    }
                }
            }

            // Recompenses
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The three reward cards differ only in emoji, accent colour and string
                    // resources, and each one is drawn by RewardRow.
                    RewardRow("👤", TogezerViolet, stringResource(R.string.referral_reward_signup), stringResource(R.string.referral_reward_signup_desc))
                    RewardRow("✅", Color(0xFF4CAF50), stringResource(R.string.referral_reward_complete), stringResource(R.string.referral_reward_complete_desc))
                    RewardRow("🏆", TogezerYellow, stringResource(R.string.referral_reward_ambassador), stringResource(R.string.referral_reward_ambassador_desc))
                }
            }

            // Partager
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier,
                ) {
                    // Three tiles are built from (emoji, label) pairs. The click handler branches
                    // on the label text itself, so renaming "Copier" would send that tile down the
                    // share path.
                    listOf("📱" to "SMS", "📧" to "Email", "📋" to "Copier").forEach { (emoji, label) ->
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    if (label == "Copier") {
                                        // getSystemService may return null, and the safe call then
                                        // skips the copy. The toast below is still shown in that
                                        // case.
                                        context.getSystemService(android.content.ClipboardManager::class.java)
                                            ?.setPrimaryClip(android.content.ClipData.newPlainText("code", referralCode))
                                        Toast.makeText(context, "Code copié !", Toast.LENGTH_SHORT).show()
                                    } else {
                                        // The SMS and Email tiles take the same branch: both send
                                        // shareText as text/plain and target no specific app.
                                        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                            putExtra(android.content.Intent.EXTRA_TEXT, shareText)
                                            type = "text/plain"
                                        }
                                        // Wrapping the intent in a chooser makes the system list
                                        // every app that accepts text/plain for the user to pick
                                        // from.
                                        context.startActivity(android.content.Intent.createChooser(intent, "Partager"))
                                    }
                                },
                            shape = RoundedCornerShape(12.dp),
                            color = Color.White.copy(alpha = 0.06f),
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // The emoji is removed from the accessibility tree, so screen
                                // readers announce only the label under it.
                                Text(emoji, fontSize = 24.sp, modifier = Modifier.clearAndSetSemantics { })
                                Text(label, color = OnSurfaceMuted, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }

            // Inviter via SMS/Email (ouvre le selecteur)
            item {
                // Zero content padding and a transparent container let the gradient Box below fill
                // the whole button shape instead of sitting inside the default button colour.
                Button(
                    onClick = { showDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    contentPadding = PaddingValues(0.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                brush = Brush.horizontalGradient(
                                    listOf(TogezerViolet, TogezerPink),
                                ),
                                shape = RoundedCornerShape(14.dp),
                            )
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            stringResource(R.string.referral_btn_invite),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // Conditions
            item {
                // The text is hard-coded and display-only. Nothing on this screen applies the
                // points, limits or suspensions it lists; the one link is that the 5 in the text
                // matches the isComplete threshold above.
                Text(
                    """
                    📋 Conditions du parrainage

                    • Chaque parrainage "signup" rapporte 5 points
                    • Quand ton filleul complète l'onboarding (nom, photo, costume), tu reçois +10 points bonus
                    • Maximum 5 filleuls par utilisateur pour le statut Ambassadeur
                    • Les filleuls doivent être de nouveaux inscrits (pas de multi-compte)
                    • Les parrainages auto-référents sont interdits et entraînent une suspension
                    • Togezer se réserve le droit de modifier ce programme à tout moment
                    """.trimIndent(),
                    color = OnSurfaceMuted.copy(alpha = 0.3f),
                    fontSize = 10.sp,
                    lineHeight = 15.sp,
                )
            }
        }
    }
}

/**
 * Draws a tinted card with an emoji, a title and a reward line. The single color argument sets
 * both the 8% background tint and the reward text colour.
 */
@Composable
internal fun RewardRow(emoji: String, color: Color, title: String, reward: String) {
    Surface(shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.08f)) {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(emoji, fontSize = 22.sp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the emoji and spacer, so long
            // titles or rewards wrap instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(title, color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(reward, color = color, fontSize = 11.sp)
            }
        }
    }
}
