package fr.fendaro.togezer.features.surprise

import android.content.Context
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.social.BandeChoisie

import org.json.JSONArray
import org.json.JSONObject

/**
 * Crée la surprise via `/api/surprise/create` pour la bande choisie (avec son `bandId` et ses membres),
 * puis met à jour le nombre d'invités prévenus.
 */
internal suspend fun createSurprise(
    surprise: JSONObject, chosen: BandeChoisie?, creating: Boolean, date: String,
    prevenusCount: Int, phase: String, ctx: Context,
    onCreating: (Boolean) -> Unit, onPrevenusCount: (Int) -> Unit, onPhase: (String) -> Unit,
) {
    // With no band chosen this returns before the creating flag is ever raised, so no reset is
    // needed.
    val bande = chosen ?: return
    onCreating(true)
    // Without a signed-in user the flag is lowered again before leaving, so the screen doesn't
    // stay stuck on creating.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: run { onCreating(false); return }
    val payload = JSONObject()
        .put("surprise", surprise)
        .put("bandId", bande.id)
        .put("memberUIDs", JSONArray(bande.membres))
        .put("date", date)
    val result = TogezerApi.post("/api/surprise/create", payload)
    result.onSuccess { resp ->
        onPrevenusCount(resp.optInt("invitesSent"))
        onPhase("created")                                       // on n'affiche PAS le titre de la surprise
    }.onFailure {
        Toast.makeText(ctx, ctx.getString(R.string.creation_echouee_reessaie), Toast.LENGTH_LONG).show()
    }
    // Runs after success and failure alike, so the creating flag is always cleared once a request
    // was sent.
    onCreating(false)
}
