/*
 * Runs a multi-step surprise flow as a single Compose screen whose local `stage` string decides
 * which block renders under a shared header. The user picks an audience, fills in optional
 * organizer and step fields plus three free-text fields per member, and a coroutine passes all of
 * it to `launchSurpriseMode`. A non-null JSON result is kept in `revealed` and rendered as a title
 * card plus optional activity and restaurant cards through `DetailCard`. Once a band is picked
 * with `ChoixDeBande`, a second coroutine fetches that band's members, sends the group chat
 * message and the direct messages, and shows a confirmation. Nothing can be sent before a result
 * is revealed and a band is chosen, and all state lives in `remember` variables, so it is lost
 * when the screen leaves composition.
 */
package fr.fendaro.togezer.features.surprise

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.social.BandeChoisie
import fr.fendaro.togezer.features.social.ChoixDeBande
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerCoral
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Private alias of the mint theme colour, read only by the price line in `DetailCard`.
 */
private val Mint = TogezerMint

@Composable
fun SurpriseModeScreen(
    bandId: String? = null,
    memberNames: List<String> = emptyList(),
    onBack: () -> Unit = {},
) {
    // Coroutines started from this scope belong to the composition, so leaving the screen cancels
    // a generation or a send that is still running.
    val scope = rememberCoroutineScope()
    // Screen flow: mode -> constraints -> generating -> reveal -> created
    var stage by remember { mutableStateOf("mode") }
    // Only "full" or "organizer" is ever assigned, and the value is passed unchanged as `audience`
    // to `launchSurpriseMode`.
    var audience by remember { mutableStateOf("full") }
    var organizerName by remember { mutableStateOf("") }
    var secondaryName by remember { mutableStateOf("") }
    var step by remember { mutableStateOf("") }
    // The three per-member maps are built once, keyed by `memberNames` at first composition with
    // empty strings. `remember` has no key, so names added later have no entry until typed into,
    // and the `?: ""` reads cover that case.
    var nameByMember by remember { mutableStateOf(memberNames.associateWith { "" }.toMutableMap()) }
    var detailByMember by remember { mutableStateOf(memberNames.associateWith { "" }.toMutableMap()) }
    var extraByMember by remember { mutableStateOf(memberNames.associateWith { "" }.toMutableMap()) }
    var revealed by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(false) }
    var chosen by remember { mutableStateOf<BandeChoisie?>(null) }
    var count by remember { mutableIntStateOf(0) }
    // The context is read here during composition because a composition local cannot be read
    // inside the coroutine lambda, and it is later handed to `sendSurpriseGroupChat`.
    val context = LocalContext.current

    Column(
        Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // The back button sits above the `when`, so it is shown in every stage, including while
        // generating.
        TextButton(onClick = onBack) { Text(stringResource(R.string.surprisemode_retour), color = Color.White.copy(alpha = 0.6f)) }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🎭", fontSize = 56.sp)
            Text(stringResource(R.string.surprisemode_mode_surprise), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(stringResource(R.string.surprisemode_j_ai_trouve_quelque), color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp, fontStyle = FontStyle.Italic)
        }
        Spacer(Modifier.height(16.dp))

        // A `stage` value matching no branch renders only the header and back button.
        when (stage) {
            "mode" -> {
                // Tapping a card sets the audience before switching stage, so the constraints
                // branch already knows whether to show the organizer field.
                Surface(Modifier.fillMaxWidth().clickable { audience = "full"; stage = "constraints" }, shape = RoundedCornerShape(16.dp), color = TogezerViolet.copy(alpha = 0.1f), border = BorderStroke(1.dp, TogezerViolet.copy(alpha = 0.3f))) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.surprisemode_emoji_2), fontSize = 26.sp)
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(stringResource(R.string.surprisemode_tout_surprendre_le_groupe), color = Color.White, fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.surprisemode_terrain_recommande_activite_rest), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Surface(Modifier.fillMaxWidth().clickable { audience = "organizer"; stage = "constraints" }, shape = RoundedCornerShape(16.dp), color = TogezerCoral.copy(alpha = 0.08f), border = BorderStroke(1.dp, TogezerCoral.copy(alpha = 0.25f))) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.surprisemode_emoji_3), fontSize = 26.sp)
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(stringResource(R.string.surprisemode_juste_l_autre_organisateur), color = Color.White, fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.surprisemode_garde_un_coop_rateur_le_reste), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
                        }
                    }
                }
            }
            "constraints" -> {
                // The organizer field is shown only for the "organizer" audience, but its
                // remembered text is not cleared when the other card is chosen.
                if (audience == "organizer") {
                    OutlinedTextField(value = organizerName, onValueChange = { organizerName = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.surprisemode_autre_organisateur_et)) }, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = TogezerCoral, unfocusedBorderColor = Color.White.copy(alpha = 0.15f)))
                    Spacer(Modifier.height(10.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(value = secondaryName, onValueChange = { secondaryName = it }, modifier = Modifier.weight(1f), label = { Text(stringResource(R.string.surprisemode_co_organisateur_facult)) }, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = TogezerViolet, unfocusedBorderColor = Color.White.copy(alpha = 0.15f)))
                    OutlinedTextField(value = step, onValueChange = { step = it }, modifier = Modifier.weight(1f), label = { Text(stringResource(R.string.surprisemode_une_envie_etape)) }, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = TogezerViolet, unfocusedBorderColor = Color.White.copy(alpha = 0.15f)))
                }
                Spacer(Modifier.height(12.dp))
                // Each member gets a card with three fields keyed by the member's name. If two
                // members share a name, they share one map entry, so both cards show and edit the
                // same text.
                for (m in memberNames) {
                    Surface(Modifier.fillMaxWidth().padding(bottom = 8.dp), shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.03f), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))) {
                        Column(Modifier.padding(12.dp)) {
                            Text(m, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // The map is copied and the copy is assigned, because
                                // `mutableStateOf` only notices a new reference. Changing the
                                // existing `MutableMap` in place would not recompose the field,
                                // and the typed text would not appear.
                                OutlinedTextField(value = nameByMember[m] ?: "", onValueChange = { nameByMember = nameByMember.toMutableMap().also { map -> map[m] = it } }, modifier = Modifier.weight(1f), placeholder = { Text(stringResource(R.string.surprisemode_autre_person_autre)) }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = TogezerPink, unfocusedBorderColor = Color.White.copy(alpha = 0.1f)))
                                OutlinedTextField(value = detailByMember[m] ?: "", onValueChange = { detailByMember = detailByMember.toMutableMap().also { map -> map[m] = it } }, modifier = Modifier.weight(1f), placeholder = { Text(stringResource(R.string.surprisemode_n_aime_pas)) }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = Color.Red, unfocusedBorderColor = Color.White.copy(alpha = 0.1f)))
                                OutlinedTextField(value = extraByMember[m] ?: "", onValueChange = { extraByMember = extraByMember.toMutableMap().also { map -> map[m] = it } }, modifier = Modifier.weight(1f), placeholder = { Text(stringResource(R.string.surprisemode_adore)) }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = TogezerMint, unfocusedBorderColor = Color.White.copy(alpha = 0.1f)))
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Button(onClick = {
                    scope.launch {
                        // The stage switches before the suspending call, so the spinner branch is
                        // shown for the whole wait, and it offers no cancel step.
                        stage = "generating"
                        // `companyNames` holds the organizer name only when it is not blank, and
                        // `organizerNames` drops blank entries. For example, organizer "A" with an
                        // empty co-organizer gives `["A"]`, and two blank fields give an empty
                        // list.
                        val ok = launchSurpriseMode(
                            AppwriteClient.APPWRITE_ENDPOINT, AppwriteClient.APPWRITE_PROJECT, AppwriteClient.APPWRITE_DATABASE, "surprise_modes",
                            useRealData = true, bandId = bandId, audience = audience,
                            constraints = mapOf("fake_people" to nameByMember, "fake_activities" to detailByMember, "fake_restaurants" to extraByMember, "companyNames" to listOf(organizerName).filter { it.isNotBlank() }, "step" to step),
                            autoSend = true, organizerNames = listOf(organizerName, secondaryName).filter { it.isNotBlank() }
                        )
                        // A null result sends the user back to the mode cards. The typed
                        // constraints are kept because none of the state is reset.
                        if (ok != null) { revealed = ok; stage = "reveal" } else stage = "mode"
                    }
                }, modifier = Modifier.fillMaxWidth().height(52.dp), colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet)) {
                    Text(stringResource(R.string.surprisemode_generer_la_surprise), fontWeight = FontWeight.Black)
                }
                TextButton(onClick = { stage = "mode" }) { Text(stringResource(R.string.surprisemode_retour_2), color = Color.White.copy(alpha = 0.6f)) }
            }
            "generating" -> {
                Box(Modifier.fillMaxWidth().padding(60.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = TogezerViolet)
                        Spacer(Modifier.height(12.dp))
                        Text("🎭", fontSize = 40.sp)
                        Text(stringResource(R.string.surprisemode_construction_de_la_surprise), color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            "reveal" -> {
                // `revealed` is copied into a local so the smart cast to non-null holds inside the
                // branch. If it is null, the reveal stage renders nothing below the header.
                val result = revealed
                if (result != null) {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = TogezerViolet.copy(alpha = 0.1f), border = BorderStroke(1.dp, TogezerViolet.copy(alpha = 0.3f))) {
                        Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // `optString` falls back to the mask emoji when "emoji" is missing.
                            // The title and teaser fall back to the org.json default of an empty
                            // string.
                            Text(result.optString("emoji", "🎭"), fontSize = 40.sp)
                            Text(result.optString("title"), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                            Text(result.optString("teaser"), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, fontStyle = FontStyle.Italic)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // The activity and restaurant cards appear only when the result contains those
                    // JSON objects. A missing `pricePerPerson` becomes 0, which `DetailCard`
                    // hides.
                    result.optJSONObject("activity")?.let { a -> DetailCard("⭐", a.optString("name"), a.optString("type"), a.optString("description"), a.optInt("pricePerPerson", 0)) }
                    result.optJSONObject("restaurant")?.let { r -> DetailCard("🍽️", r.optString("name"), r.optString("cuisine"), r.optString("description"), r.optInt("pricePerPerson", 0)) }
                    Spacer(Modifier.height(12.dp))
                    // The picker receives the current selection, this screen's `bandId` and a
                    // callback that stores the picked band in `chosen`, which enables the launch
                    // button.
                    ChoixDeBande(chosen, bandId, { chosen = it })
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = {
                        scope.launch {
                            // Returns without sending when no band is chosen. The button is also
                            // disabled in that case, so this mainly guards a tap that races with
                            // clearing the choice.
                            val bandeChoisie = chosen ?: return@launch
                            loading = true
                            // Members are fetched from the chosen band's `membres` ids, not from
                            // the `memberNames` parameter used for the constraint cards.
                            val members = fetchUsersByIds(bandeChoisie.membres)
                            // The band id comes from the chosen band, not from the `bandId`
                            // parameter of this screen.
                            sendSurpriseGroupChat(AppwriteClient.APPWRITE_ENDPOINT, AppwriteClient.APPWRITE_PROJECT, AppwriteClient.databases, bandeChoisie.id, result, step, context)
                            // The group chat message is sent before the direct messages, and both
                            // calls finish before the stage changes. The direct messages receive
                            // the fetched member list, which may be null.
                            sendSurpriseDMs(AppwriteClient.databases, result, step, members)
                            // `count` is the number of fetched members, or 0 when the fetch
                            // returned null. The created stage uses it only to choose between its
                            // two messages.
                            count = members?.size ?: 0
                            loading = false
                            stage = "created"
                            // The selection is cleared after sending, so a later pass through the
                            // reveal stage would need a new band choice before the button enables
                            // again.
                            chosen = null
                        }
                    }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !loading && chosen != null, colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet)) {
                        if (loading) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                        } else {
                            Text(stringResource(R.string.surprisemode_lancer_la_surprise), fontSize = 15.sp, fontWeight = FontWeight.Black)
                        }
                    }
                    // Going back keeps `revealed`, and generating again simply overwrites it with
                    // the new result.
                    TextButton(onClick = { stage = "constraints" }) { Text(stringResource(R.string.surprisemode_modifier_les_contraintes), color = Color.White.copy(alpha = 0.6f)) }
                }
            }
            "created" -> {
                Column(Modifier.fillMaxWidth().padding(vertical = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🎉", fontSize = 56.sp)
                    Text(stringResource(R.string.surprisemode_surprise_lancee), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    // For example, three fetched members give count 3 and the "friends received"
                    // text. Zero or a null fetch gives the "nobody notified" text.
                    Text(if (count > 0) stringResource(R.string.surprisemode_tes_amis_ont_recu) else stringResource(R.string.surprise_personne_prevenu), color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
                    Spacer(Modifier.height(16.dp))
                    // The confirmation ends the flow through `onBack`, with no way back into the
                    // reveal stage.
                    Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet)) { Text(stringResource(R.string.surprisemode_parfait_c_est_note)) }
                }
            }
        }
    }
}

/**
 * Draws one result row with an emoji, name, type line, description and an optional price. Empty
 * strings from `optString` leave their text lines blank rather than removing them.
 */
@Composable
private fun DetailCard(emoji: String, name: String, type: String, desc: String, price: Int) {
    Surface(Modifier.fillMaxWidth().padding(bottom = 8.dp), shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.04f)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            Text(emoji, fontSize = 22.sp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(type, color = TogezerViolet, fontSize = 11.sp)
                Text(desc, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                // The price line appears only for positive values. For example, 25 renders "💰
                // 25€/pers", while 0, the default for a missing field, shows nothing.
                if (price > 0) Text("💰 $price€/pers", color = Mint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
