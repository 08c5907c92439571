/*
 * Turns a typed request into a list of plan proposals and creates the one the user picks.
 * `sendIntent` posts the trimmed text with language "fr" to the plan-auto endpoint and fills
 * `proposals`. `createEvent` posts a copy of a chosen proposal, with invites on, to the create
 * endpoint and sets `createdEventId`. All state is remembered Compose state inside
 * `OrchestratorScreen`, changed from coroutines in the composition's scope. The body shows exactly
 * one of spinner, error with retry, success panel, proposal cards or clickable suggestions,
 * checked in that order. `ProposalCard` renders one JSON proposal, and `detailRow` hides blank or
 * dash values.
 */
package fr.fendaro.togezer.features.orchestrator

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Orchestrator Screen — Mobile "Plan auto"
 * Turns a free-text intent into 5 plan proposals, then creates the chosen one.
 */
@Composable
fun OrchestratorScreen(onDismiss: () -> Unit = {}) {
  var intent by remember { mutableStateOf("") }
  var loading by remember { mutableStateOf(false) }
  // Proposals stay as raw JSONObjects, and every field is read with opt* defaults, so a missing
  // key yields a fallback instead of throwing.
  var proposals by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
  // -1 means nothing is selected, and it is compared with each proposal's optInt("id", -1).
  var selectedId by remember { mutableStateOf(-1) }
  var creating by remember { mutableStateOf(false) }
  // Any non-null value, including an empty string, switches the body to the success panel.
  var createdEventId by remember { mutableStateOf<String?>(null) }
  var errorMsg by remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()
  val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

  // ─── Logic ───

  fun sendIntent() {
    // The trim and the empty check repeat the send button's enabled condition, because the
    // suggestion rows call this function without going through the button.
    val text = intent.trim()
    if (text.isEmpty()) return
    // Ignores a second send while a request is in flight, since a suggestion row can still be
    // clicked during loading.
    if (loading) return
    // Clearing the previous results, selection and created id before the request means the retry
    // button cannot find a selected proposal. It also stops an old selection from matching ids in
    // the new list.
    loading = true
    errorMsg = null
    proposals = emptyList()
    selectedId = -1
    createdEventId = null

    // The coroutine belongs to rememberCoroutineScope, so it is cancelled when this composable
    // leaves the composition.
    scope.launch {
      try {
        val body = JSONObject().apply {
          put("intent", text)
          put("language", "fr")
        }
        // getOrNull turns a failed Result into null, which shows "Erreur réseau". Exceptions
        // thrown here are caught below.
        val r = TogezerApi.post("/api/agent/plan-auto", body).getOrNull()
        // Success needs "ok" to be true, and a response without "ok" counts as a failure.
        if (r != null && r.optBoolean("ok", false)) {
          val arr = r.optJSONArray("proposals") ?: JSONArray()
          // A missing "proposals" array gives an empty list with no error, so the body falls back
          // to the suggestion rows.
          proposals = (0 until arr.length()).map { arr.getJSONObject(it) }
        } else {
          // A response that arrived but is not ok shows its own "error" text, or "Erreur inconnue"
          // when that is absent.
          errorMsg = r?.optString("error", "Erreur inconnue") ?: "Erreur réseau"
        }
      } catch (e: Exception) {
        errorMsg = e.message ?: "Erreur"
      }
      // Reached after success, failure and caught exceptions alike, so the spinner always ends
      // unless the coroutine was cancelled.
      loading = false
    }
  }

  // Guarded by `creating` instead of `loading`. It does not clear `errorMsg` itself, which is why
  // the retry path clears it before calling.
  fun createEvent(p: JSONObject) {
    if (creating) return
    creating = true
    scope.launch {
      try {
        // Parsing the string form builds a separate JSONObject, so the request body does not share
        // the instance held in `proposals`.
        val proposal = JSONObject(p.toString())
        val body = JSONObject().apply {
          put("proposal", proposal)
          put("sendInvites", true)
        }
        val r = TogezerApi.post("/api/agent/create", body).getOrNull()
        if (r != null && r.optBoolean("ok", false)) {
          // An absent eventId becomes "", which is still non-null and still shows the success
          // panel.
          createdEventId = r.optString("eventId", "")
        } else {
          // A set error outranks the proposal list in the body, so the cards stay hidden until the
          // retry clears it.
          errorMsg = r?.optString("error", "Erreur création") ?: "Erreur"
        }
      } catch (e: Exception) {
        // If the exception has no message, `errorMsg` stays null and the proposal list shows again
        // with no error text.
        errorMsg = e.message
      }
      creating = false
    }
  }

  val scrollState = rememberScrollState()

  // verticalScroll comes before padding, so the 16dp padding scrolls with the content.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(BackgroundDark)
      .verticalScroll(scrollState)
      .padding(16.dp),
  ) {
    // Header
    Text("🪄", fontSize = 48.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
    Spacer(Modifier.height(6.dp))
    Text(
      "Dis-moi ce que tu veux organiser",
      color = OnBackground,
      fontSize = 18.sp,
      fontWeight = FontWeight.Black,
      modifier = Modifier.align(Alignment.CenterHorizontally),
    )
    Text(
      "Je te propose 5 plans différents",
      color = OnSurfaceMuted.copy(alpha = 0.5f),
      fontSize = 13.sp,
      modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 16.dp),
    )

    // Intent input
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically
    ) {
      OutlinedTextField(
        value = intent,
        onValueChange = { intent = it },
        modifier = Modifier.weight(1f),
        placeholder = { Text("Ex : un resto samedi soir", color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 14.sp) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
          focusedTextColor = OnBackground,
          unfocusedTextColor = OnBackground,
          focusedBorderColor = TogezerMint,
          unfocusedBorderColor = OnSurfaceMuted.copy(alpha = 0.15f),
        )
      )
      Spacer(Modifier.width(8.dp))
      // The button is enabled under the same condition `sendIntent` checks, so a tap is never
      // silently ignored.
      Button(
        onClick = { sendIntent() },
        modifier = Modifier.size(52.dp),
        enabled = intent.trim().isNotEmpty() && !loading,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = TogezerMint),
        contentPadding = PaddingValues(0.dp),
      ) {
        Text("✨", fontSize = 16.sp)
      }
    }

    Spacer(Modifier.height(20.dp))

    // Loading
    if (loading) {
      // The loading check comes first in this chain, so a stale error or proposal list is never
      // shown under the spinner.
      Box(modifier = Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          CircularProgressIndicator(color = TogezerMint)
          Spacer(Modifier.height(12.dp))
          Text("TGZ réfléchit à 5 plans…", color = OnSurfaceMuted.copy(alpha = 0.6f), fontSize = 14.sp)
        }
      }
    }
    // Error
    else if (errorMsg != null) {
      // Reached only when not loading. The error message shown can come from either the plan
      // request or the create request.
      Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("😕 $errorMsg", color = TogezerPink, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        // After a failed creation, a retry creates the selected proposal again. Otherwise it
        // resends whatever is in the field now. If the field has been cleared, it does nothing,
        // and the error stays visible.
        TextButton(onClick = {
          val failed = proposals.firstOrNull { it.optInt("id", -1) == selectedId }
          if (failed != null) { errorMsg = null; createEvent(failed) } else sendIntent()
        }) {
          Text("Réessayer", color = OnBackground, fontSize = 13.sp)
        }
      }
    }
    // Created
    else if (createdEventId != null) {
      // Shown only when there is no error and not loading. Old proposals remain in state but are
      // hidden behind this panel.
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = TogezerMint.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, TogezerMint.copy(alpha = 0.3f)),
      ) {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
          Text("🎉 Événement créé !", color = TogezerMint, fontSize = 16.sp, fontWeight = FontWeight.Black)
          Text("Les invitations ont été envoyées", color = OnSurfaceMuted.copy(alpha = 0.5f), fontSize = 13.sp)
          Spacer(Modifier.height(10.dp))
          // With the default onDismiss this button does nothing.
          Button(onClick = onDismiss, shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)) {
            Text("Fermer", fontWeight = FontWeight.Bold)
          }
        }
      }
    }
    // Proposals
    else if (proposals.isNotEmpty()) {
      Text(
        "5 idées pour toi 🎯",
        color = OnBackground,
        fontSize = 16.sp,
        fontWeight = FontWeight.Black,
      )
      Spacer(Modifier.height(12.dp))
      // isCreating is true for the selected card only, so the spinner appears only on the card
      // being created.
      proposals.forEach { p ->
        val pid = p.optInt("id", -1)
        val isSelected = selectedId == pid
        val isCreating = creating && isSelected
        ProposalCard(p, isSelected, isCreating,
          onSelect = { selectedId = pid },
          onCreate = { createEvent(p) },
        )
        Spacer(Modifier.height(10.dp))
      }
    }
    // Empty state
    else {
      // Shown when there is no result, error or spinner, for example on first open or after an
      // empty proposals array.
      val placeholderSuggestions = listOf(
        "🎂 L'anniversaire de Marie samedi",
        "🏔️ Un week-end montagne en août",
        "🍕 Pizza et bowling vendredi soir",
        "🌊 Road trip côte atlantique 3 jours",
      )
      placeholderSuggestions.forEach { suggestion ->
        Surface(
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clickable {
              // The write to `intent` is visible at once to the read inside `sendIntent` in the
              // same click. The request therefore carries the suggestion text, emoji prefix
              // included.
              intent = suggestion
              sendIntent()
            },
          shape = RoundedCornerShape(10.dp),
          color = SurfaceDark,
        ) {
          Text(suggestion, modifier = Modifier.padding(12.dp), color = OnSurfaceMuted.copy(alpha = 0.7f), fontSize = 14.sp)
        }
      }
    }

    Spacer(Modifier.height(40.dp))
  }
}

/**
 * Renders one proposal from its JSON fields and turns the single button into a two-tap flow. The
 * first tap calls onSelect and the next calls onCreate.
 */
@Composable
private fun ProposalCard(
  p: JSONObject,
  isSelected: Boolean,
  isCreating: Boolean,
  onSelect: () -> Unit,
  onCreate: () -> Unit,
) {
  // A transparent border keeps the 1.5dp width on unselected cards, so selecting a card does not
  // shift its layout.
  val borderColor = if (isSelected) TogezerMint.copy(alpha = 0.5f) else Color.Transparent
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    color = Color.White.copy(alpha = if (isSelected) 0.08f else 0.04f),
    border = BorderStroke(1.5.dp, borderColor),
  ) {
    Column(modifier = Modifier.padding(14.dp), horizontalAlignment = Alignment.Start) {
      // Header: emoji + title + score
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(p.optString("emoji", "📅"), fontSize = 24.sp)
        Spacer(Modifier.width(8.dp))
        Text(p.optString("title", ""), color = OnBackground, fontSize = 15.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The score badge appears only when originalityScore is above 0. A missing or non-numeric
        // value reads as 0 and is hidden.
        val score = p.optInt("originalityScore", 0)
        if (score > 0) {
          Text("$score%", color = TogezerMint, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier
              .background(TogezerMint.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
              .padding(horizontal = 8.dp, vertical = 3.dp),
          )
        }
      }

      Spacer(Modifier.height(6.dp))

      // Details
      val loc = p.optString("location", "—")
      // A missing location defaults to "—", which `detailRow` then hides.
      detailRow("📍", loc)
      val dt = p.optString("date", "—")
      // take(10) keeps the first ten characters, so "YYYY-MM-DDThh:mm" shows as "YYYY-MM-DD".
      // Shorter strings pass through unchanged.
      detailRow("📅", dt.take(10))
      val budget = p.optJSONObject("budget")
      // perPerson 25 with label "moyen" shows "25€/pers moyen". A budget with neither field shows
      // "0€/pers ", which is not blank and so is displayed.
      if (budget != null) detailRow("💰", "${budget.optInt("perPerson", 0)}€/pers ${budget.optString("label", "")}")
      val transport = p.optString("transport", "")
      if (transport.isNotEmpty()) detailRow("🚗", transport)
      val weather = p.optString("weatherNote", "")
      if (weather.isNotEmpty()) detailRow("🌤️", weather)
      val activity = p.optString("activity", "")
      if (activity.isNotEmpty()) {
        Text(activity, color = OnSurfaceMuted.copy(alpha = 0.6f), fontSize = 13.sp)
      }
      val reasoning = p.optString("reasoning", "")
      if (reasoning.isNotEmpty()) {
        Text(reasoning, color = TogezerMint.copy(alpha = 0.8f), fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp))
      }

      Spacer(Modifier.height(10.dp))

      // Action button: first tap selects, second tap creates
      Button(
        onClick = { if (isSelected) onCreate() else onSelect() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isCreating,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = if (isSelected) TogezerMint else Color.White.copy(alpha = 0.08f),
        ),
      ) {
        // The spacer is always added, so the label sits slightly off-centre even without the
        // spinner.
        if (isCreating) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        Spacer(Modifier.width(6.dp))
        Text(
          if (isSelected) "🚀 Créer cet événement" else "Choisir ce plan",
          color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
      }
    }
  }
}

/**
 * Emits nothing for blank text or for the "—" placeholder that callers pass as an opt* default.
 */
@Composable
private fun detailRow(emoji: String, text: String) {
  // isBlank also covers the empty string that the opt* defaults produce.
  if (text.isBlank() || text == "—") return
  Row(modifier = Modifier.padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
    Text(emoji + " ", fontSize = 12.sp)
    Text(text, color = OnSurfaceMuted.copy(alpha = 0.7f), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
  }
}
