/*
 * Turns one recipient into a request to /api/invite/generate and maps the reply to a
 * ResultatInvitation. champsDestinataire picks the channel and identifying fields. inviter builds
 * the payload, applies the SMS quota before the call, and counts quota only after a reported SMS
 * send. Every failure path, whether unreachable recipient, quota, non-delivery, network or HTTP
 * error, comes back as an Echec result with a localized message instead of an exception.
 */
package fr.fendaro.togezer.features.invite

import android.content.Context
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.freemium.UsageQuotaManager
import org.json.JSONObject

/**
 * Appel /api/invite/generate et traduction du résultat en [IssueInvitation].
 */
internal object InvitationsDestinataires {

    /** Champs d'identification d'un destinataire, ou null s'il est injoignable. */
    fun champsDestinataire(d: Destinataire): Map<String, String>? {
        val uid = d.uid
        val phone = d.telephone
        val mail = d.email
        // Order sets priority: a uid always gives inapp; a non-null ressemblance with an email
        // gives email even when a phone exists; otherwise a phone gives sms and carries the email
        // too; an email alone gives email. Example: no uid, no ressemblance, phone and email gives
        // {phone, email, channel=sms}.
        return when {
            uid != null -> mapOf("recipientUID" to uid, "channel" to "inapp")
            d.ressemblance != null && mail != null -> mapOf("email" to mail, "channel" to "email")
            // le téléphone part avec l'email éventuel, sur le canal sms
            phone != null -> buildMap<String, String> {
                put("phone", phone)
                mail?.let { put("email", it) }
                put("channel", "sms")
            }
            mail != null -> mapOf("email" to mail, "channel" to "email")
            else -> null
        }
    }

    suspend fun inviter(ctx: Context, d: Destinataire, contexte: ContexteInvitation): ResultatInvitation {
        val payload = JSONObject().apply {
            // A blank name is sent as the localized unknown-name string, not as an empty value.
            put("contactName", d.nom.ifBlank { ctx.getString(fr.fendaro.togezer.R.string.selecteur_nom_inconnu) })
        }
        val champs = champsDestinataire(d)
            ?: return inviterEchec(d, ctx.getString(fr.fendaro.togezer.R.string.selecteur_echec_injoignable))
        // The channel key is copied into the payload along with the identifiers.
        for ((k, v) in champs) payload.put(k, v)
        // getValue cannot fail here, since each non-null branch of champsDestinataire puts
        // "channel".
        val channel = champs.getValue("channel")
        // Context is sent only when both type and id are non-null; one alone sends neither.
        contexte.contextType?.let { type ->
            contexte.contextId?.let { id ->
                payload.put("contextType", type)
                payload.put("contextId", id)
            }
        }

        // garde freemium — uniquement pour le SMS
        if (channel == "sms" && !UsageQuotaManager.canSendSMSInvite(UsageQuotaManager.estPremium())) {
            android.util.Log.w("Selecteur", "🟨 generate : quota SMS atteint — ${d.nom}")
            return inviterEchec(
                d,
                ctx.getString(
                    fr.fendaro.togezer.R.string.selecteur_echec_quota_sms,
                    UsageQuotaManager.plafond(UsageQuotaManager.Quota.SMS_INVITE)
                )
            )
        }

        // Set by the fold lambdas for failures; the success branch returns from inviter directly,
        // which works because fold is inline.
        var echec: ResultatInvitation? = null
        TogezerApi.post("/api/invite/generate", payload).fold(
            onSuccess = { json ->
                val channelUsed = json.optString("channelUsed").takeIf { it.isNotBlank() }
                val recipientFound = if (json.has("recipientFound")) json.optBoolean("recipientFound") else null
                val token = json.optString("token").takeIf { it.isNotBlank() }
                android.util.Log.d("Selecteur",
                    "🟦 ${d.nom} : canal=${channelUsed ?: "?"} trouve=${recipientFound ?: "?"} " +
                    "recherche=${json.optString("recipientLookup", "-")} contexte=${contexte.cle}")
                // les canaux inapp/link n'ont rien à livrer ; pour les autres, delivery.ok à false
                // fait échouer l'invitation
                val delivery = json.optJSONObject("delivery")
                if (channelUsed != "inapp" && channelUsed != "link" &&
                    delivery != null && !delivery.optBoolean("ok", true)) {
                    android.util.Log.e("Selecteur",
                        "🟥 ${d.nom} : invitation creee mais non livree (${delivery.optString("reason", "-")})")
                    echec = inviterEchec(
                        d, ctx.getString(fr.fendaro.togezer.R.string.selecteur_echec_non_livre)
                    )
                } else {
                    // un SMS envoyé est décompté du quota ; l'invite in-app n'y entre pas
                    if (channelUsed == "sms") {
                        UsageQuotaManager.consommer(UsageQuotaManager.Quota.SMS_INVITE)
                    }
                    return ResultatInvitation(
                        destinataire = d,
                        issue = when (channelUsed) {
                            "inapp" -> IssueInvitation.DansLApp
                            "email" -> IssueInvitation.Email
                            "sms" -> IssueInvitation.Sms
                            else -> IssueInvitation.Lien
                        },
                        token = token,
                        channelUsed = channelUsed,
                        // destinataire introuvable alors que le SMS est parti
                        nonTrouveSms = (recipientFound == false && channelUsed == "sms")
                    )
                }
            },
            onFailure = { e ->
                val apiEx = e as? ApiException
                if (apiEx == null) {
                    android.util.Log.e("Selecteur", "🟥 generate : reseau — ${d.nom} (${e.message})")
                    echec = inviterEchec(d, ctx.getString(fr.fendaro.togezer.R.string.selecteur_echec_reseau))
                } else {
                    android.util.Log.e("Selecteur",
                        "🟥 generate HTTP ${apiEx.code} — ${d.nom} : ${apiEx.message.take(200)}")
                    echec = inviterEchec(d, messageEchec(ctx, apiEx.code))
                }
            }
        )
        // Every path that reaches this line has set echec: delivery failure, network error or HTTP
        // error.
        return echec!!
    }

    private fun inviterEchec(destinataire: Destinataire, message: String) =
        ResultatInvitation(
            destinataire = destinataire,
            issue = IssueInvitation.Echec(message)
        )

    /**
     * Codes not listed put the number into the generic server message, for example 500.
     */
    fun messageEchec(ctx: Context, code: Int): String = when (code) {
        401 -> ctx.getString(fr.fendaro.togezer.R.string.selecteur_echec_non_connecte)
        403 -> ctx.getString(fr.fendaro.togezer.R.string.selecteur_echec_hors_groupe)
        404 -> ctx.getString(fr.fendaro.togezer.R.string.selecteur_echec_compte_introuvable)
        429 -> ctx.getString(fr.fendaro.togezer.R.string.selecteur_echec_trop)
        400 -> ctx.getString(fr.fendaro.togezer.R.string.selecteur_echec_refuse)
        else -> ctx.getString(fr.fendaro.togezer.R.string.selecteur_echec_serveur, code)
    }
}
