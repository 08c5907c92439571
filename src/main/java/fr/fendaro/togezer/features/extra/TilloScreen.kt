/*
 * Shows a gift-card catalogue where the user turns points into brand codes. On first composition,
 * a one-shot effect loads the brand list from the API. The screen then shows a spinner, the brand
 * list, or, once a code has been issued, a result card in place of the list. The selection, the
 * issuing flag, the issued code and the error message live in MutableState holders that the screen
 * hands to brandItems and issueBrand. issueBrand writes the request's outcome back into those
 * holders from a coroutine.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun TilloScreen(userPoints: Int = 0, onDismiss: () -> Unit = {}) {
    // brands starts empty and loading starts true, so the spinner shows until the fetch in the
    // effect finishes, whatever its outcome.
    var brands by remember { mutableStateOf<List<TilloBrand>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // These four are kept as MutableState objects as well as delegated locals because brandItems
    // and issueBrand take the holders themselves; a write through a holder recomposes this screen.
    val selectedBrandState = remember { mutableStateOf<TilloBrand?>(null) }
    var selectedBrand by selectedBrandState
    val issuingState = remember { mutableStateOf(false) }
    val issuing by issuingState
    val issuedCodeState = remember { mutableStateOf<CodeTillo?>(null) }
    var issuedCode by issuedCodeState
    val errorMsgState = remember { mutableStateOf<String?>(null) }
    val errorMsg by errorMsgState
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            // getOrNull turns a failed Result into null, which leaves brands empty.
            val res = TogezerApi.get("/tillo/brands").getOrNull()
            if (res != null) {
                // A response without a brands array is treated as an empty list.
                val arr = res.optJSONArray("brands") ?: org.json.JSONArray()
                brands = (0 until arr.length()).map {
                    val b = arr.getJSONObject(it)
                    // Missing fields fall back to defaults: no logo, a 5.0 to 100.0 range and EUR,
                    // so an object with only a slug and name still yields an entry.
                    TilloBrand(b.optString("slug"), b.optString("name"), b.optString("logoUrl", null),
                        b.optDouble("minValue", 5.0), b.optDouble("maxValue", 100.0), b.optString("currency", "EUR"))
                }
            }
        } catch (_: Exception) {}
        // Reached after success, a null result or a swallowed exception alike, so a failed load
        // ends with an empty list rather than an endless spinner.
        loading = false
    }

    val scrollState = rememberScrollState()

    Column(modifier = Modifier.fillMaxSize().background(BackgroundDark).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) { IconButton(onClick = onDismiss) { Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = OnBackground) }; Spacer(Modifier.width(8.dp)); Column {
            Text(text = "🎁 Cartes cadeaux", color = OnBackground, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(text = "Convertis tes points en récompenses", color = OnSurfaceMuted.copy(alpha = 0.5f), fontSize = 13.sp) } }
        Spacer(Modifier.height(4.dp))
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = TogezerGold.copy(alpha = 0.1f)) {
            Text(text = "🏆 $userPoints points disponibles", modifier = Modifier.padding(12.dp), color = TogezerGold, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(16.dp))

        // An issued code takes over the area below the points banner, and the spinner and list are
        // not composed until it is cleared.
        if (issuedCode != null) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = TogezerMint.copy(alpha = 0.08f), border = BorderStroke(1.dp, TogezerMint.copy(alpha = 0.3f))) {
                Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🎉 Carte cadeau générée !", color = TogezerMint, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(8.dp))
                    Surface(shape = RoundedCornerShape(10.dp), color = Color.White.copy(alpha = 0.06f)) { Text(issuedCode!!, modifier = Modifier.padding(16.dp), color = OnBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.height(12.dp))
                    // Clearing both the code and the selection brings the list back with no brand
                    // chosen.
                    Button(onClick = { issuedCode = null; selectedBrand = null }, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)) { Text("Continuer", color = BackgroundDark, fontWeight = FontWeight.Bold) }
                }
            }
        } else {
            if (loading) { Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = TogezerMint) } }
            else { LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Item content comes from brandItems, which receives the state holders and the
                // scope rather than their current values.
                items(brands.size, itemContent = brandItems(brands, selectedBrandState, scope, issuingState, errorMsgState, issuedCodeState)) } } }
        // Placed outside the if/else, so the error shows under the result card, the spinner or the
        // list.
        if (errorMsg != null) Text("⚠️ $errorMsg", color = TogezerPink, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

// Requests a gift card for the brand, then shows either the issued code or the error
internal fun issueBrand(
    scope: CoroutineScope, issuingState: MutableState<Boolean>, errorMsgState: MutableState<String?>,
    issuedCodeState: MutableState<CodeTillo?>, brand: TilloBrand, amount: Double,
) {
    // Delegating to the passed holders makes these assignments update the caller's state.
    var issuing by issuingState; var errorMsg by errorMsgState; var issuedCode by issuedCodeState
    // Set before launching, so the busy flag and the cleared error take effect at once, ahead of
    // the network call.
    issuing = true; errorMsg = null
    // issuing is reset after the try/catch, so it clears on success, on an error reply and on a
    // thrown exception; an exception with no message leaves errorMsg null, so no warning appears.
    scope.launch {
        try { val body = JSONObject().apply { put("brand", brand.slug); put("value", amount); put("currency", brand.currency) }
            // Only a response with a code key counts as success; otherwise the server's error
            // field is shown, and a null response shows the fixed fallback message.
            val res = TogezerApi.post("/tillo/issue", body).getOrNull(); if (res != null && res.has("code")) issuedCode = res.optString("code", "") else errorMsg = res?.optString("error") ?: "Erreur"
        } catch (e: Exception) { errorMsg = e.message }; issuing = false } }
