/*
 * Posts a money pool with a title and a target amount, clears both fields, hides the form and then
 * passes the pools state to loadBandPools.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * A target that still fails to parse, such as "" or "abc", is sent as 0.0 rather than rejected.
 */
suspend fun createBandPool(bandId: String, title: MutableState<String>, target: MutableState<String>, showCreate: MutableState<Boolean>, scope: CoroutineScope, pools: MutableState<List<JSONObject>>) {
    // As in monetization, a comma separator is accepted: "12,5" is sent as 12.5.
    postJson("/api/bands/$bandId/pools", JSONObject().put("title", title.value).put("targetAmount", target.value.replace(',', '.').toDoubleOrNull() ?: 0.0).put("emoji", "💰"))
    title.value = ""; target.value = ""
    showCreate.value = false
    loadBandPools(scope, bandId, pools)
}
