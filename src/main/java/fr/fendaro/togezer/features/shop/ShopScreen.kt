/*
 * Shows a points shop: the user's balance, a catalog of articles and the user's past orders, and
 * lets an article be redeemed for points. ShopScreen keeps all screen state in remembered
 * variables and passes setter lambdas to charger. charger fetches the catalog and then, when a
 * Firebase user is signed in, that user's purchases. Tapping an affordable article opens
 * CommandeDialog with a fresh request id. Confirming calls commander, which posts the redemption
 * and returns a success flag and a string resource for a banner; on success the screen calls
 * charger again so stock and orders refresh.
 */
package fr.fendaro.togezer.features.shop

import android.util.Log
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import fr.fendaro.togezer.features.extra.TilloScreen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.user.UserViewModel
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Local aliases for theme colors, used for the screen background, the loading spinner and the
 * balance and price highlights.
 */
private val BG = TogezerNight
private val Purple = TogezerPink
private val Yellow = TogezerGold

@Composable
fun ShopScreen() {
    val scope = rememberCoroutineScope()
    val userVm: UserViewModel = viewModel()
    // points.totalPoints drives three things: the balance shown at the top, the affordability
    // check on each article and the balance handed to the gift card screen.
    val points by userVm.points.collectAsState()
    // Langue de l'écran : dérivée de la ressource "locale_code".
    val lang = stringResource(R.string.locale_code)
    // Only used by charger to choose between English fields and French fields, so any code other
    // than "en" gets the French labels.
    val anglais = lang == "en"

    var articles by remember { mutableStateOf<List<Article>>(emptyList()) }
    var boutiqueOuverte by remember { mutableStateOf(false) }
    var commandes by remember { mutableStateOf<List<Commande>>(emptyList()) }
    var chargement by remember { mutableStateOf(true) }
    // Null means no banner. Otherwise first is the success flag and second is a string resource
    // id. It is set only after an order attempt and stays until the next attempt replaces it.
    var bandeau by remember { mutableStateOf<Pair<Boolean, Int>?>(null) } // (succès, message)
    var cartesCadeaux by remember { mutableStateOf(false) }
    // Non-null keeps CommandeDialog open. The request id is generated once per tap on an article
    // and sent with that order as requestId.
    var aCommander by remember { mutableStateOf<Pair<Article, String>?>(null) } // (article, requestId)

    // Runs once when the screen enters composition. chargement starts true, so the spinner shows
    // until charger clears it.
    LaunchedEffect(Unit) { charger({ boutiqueOuverte = it }, { articles = it }, { commandes = it }, { chargement = it }, anglais) }

    Column(
        Modifier.fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
    ) {
        // Bandeau solde.
        Column(
            Modifier.fillMaxWidth().padding(top = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🛍️", fontSize = 48.sp)
            Text(stringResource(R.string.boutique_titre), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("💰", fontSize = 18.sp)
                Text("${points.totalPoints}", color = Yellow, fontSize = 28.sp, fontWeight = FontWeight.Black)
            }
        }
        // Les points se convertissent aussi en cartes cadeaux.
        TextButton(onClick = { cartesCadeaux = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("🎁 Cartes cadeaux", color = Yellow)
        }
        // The gift card screen is shown full width, receives the current balance and closes itself
        // through the trailing callback.
        if (cartesCadeaux) {
            Dialog(onDismissRequest = { cartesCadeaux = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                TilloScreen(points.totalPoints) { cartesCadeaux = false }
            }
        }

        // msg is a resource id, resolved here. Mint marks a success and red marks a failure, each
        // drawn on a 10% tint of the same color.
        bandeau?.let { (ok, msg) ->
            Surface(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                shape = RoundedCornerShape(12.dp),
                color = (if (ok) TogezerMint else Color.Red).copy(alpha = 0.1f),
            ) {
                Text(
                    stringResource(msg), modifier = Modifier.padding(14.dp).fillMaxWidth(),
                    color = if (ok) TogezerMint else Color.Red,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                )
            }
        }

        // Shown only once loading is over and the catalog said the shop is closed. The article
        // list below is still drawn in that case.
        if (!boutiqueOuverte && !chargement) {
            Text(
                stringResource(R.string.boutique_fermee),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp).fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(12.dp))
                    .padding(14.dp),
                color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
            )
        }

        if (chargement) {
            Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Purple)
            }
        } else {
            Spacer(Modifier.height(8.dp))
            for (article in articles) {
                // An article is tappable only if it is available and the balance covers its price.
                // For example, a price of 500 with a balance of 480 gives false: the row ignores
                // taps and the price is dimmed. Unavailable articles are also drawn at half
                // opacity.
                val achetable = article.disponible && points.totalPoints >= article.prix
                Surface(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp).alpha(if (article.disponible) 1f else 0.5f)
                        .clickable(enabled = achetable) { aCommander = article to UUID.randomUUID().toString() },
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(alpha = 0.06f),
                ) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The emoji is purely decorative, so its semantics are cleared and screen
                        // readers skip it.
                        Text(article.emoji, fontSize = 32.sp, modifier = Modifier.clearAndSetSemantics { })
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(article.nom, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            if (article.description.isNotEmpty()) {
                                Text(article.description, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 2)
                            }
                            // Only an explicit zero shows the sold-out label. A stock that charger
                            // read as JSON null, or found missing, stays null and shows nothing.
                            // This label does not depend on disponible.
                            if (article.stock == 0) {
                                Text(stringResource(R.string.boutique_epuise), color = Yellow, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        Text(
                            "${article.prix}",
                            color = if (achetable) Yellow else Color.White.copy(alpha = 0.3f),
                            fontSize = 16.sp, fontWeight = FontWeight.Black,
                        )
                    }
                }
            }

            if (commandes.isNotEmpty()) {
                Text(
                    stringResource(R.string.boutique_mes_commandes),
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp).padding(top = 24.dp, bottom = 8.dp),
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                for (commande in commandes) {
                    // A "shipped" order reads as sent when it goes by post, and as ready
                    // otherwise. Any unknown or empty status falls back to the "ordered" label.
                    val statutRes = when (commande.statut) {
                        "shipped" -> if (commande.parPoste) R.string.boutique_statut_expediee else R.string.boutique_statut_prete
                        "delivered" -> R.string.boutique_statut_livree
                        "cancelled", "refunded" -> R.string.boutique_statut_annulee
                        else -> R.string.boutique_statut_commandee
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)
                            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(commande.emoji, fontSize = 20.sp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(commande.nom, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            // The tracking number, when present, is appended after a " · "
                            // separator. For example, a shipped order with tracking number ABC
                            // shows "<shipped label> · ABC".
                            Text(
                                stringResource(statutRes) + (commande.suivi?.let { " · $it" } ?: ""),
                                color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp,
                            )
                        }
                        Text("${commande.prix}", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // The dialog exists only while aCommander is set. Confirming launches the order in the
    // screen's coroutine scope, then closes the dialog and shows the banner once the response is
    // back.
    aCommander?.let { (article, requestId) ->
        CommandeDialog(
            article = article,
            onFermer = { aCommander = null },
            onCommander = { parPoste, adresse ->
                scope.launch {
                    val resultat = commander(article, requestId, parPoste, adresse)
                    aCommander = null
                    bandeau = resultat
                    if (resultat.first) {
                        // Reloads only after a successful order. charger never sets chargement
                        // back to true, so the current lists stay visible and no spinner appears
                        // while the reload runs.
                        charger({ boutiqueOuverte = it }, { articles = it }, { commandes = it }, { chargement = it }, anglais) // recharge catalogue + commandes
                    }
                }
            },
        )
    }
}

/**
 * Charge catalogue + commandes.
 */
internal suspend fun charger(
    setOuverte: (Boolean) -> Unit,
    setArticles: (List<Article>) -> Unit,
    setCommandes: (List<Commande>) -> Unit,
    setChargement: (Boolean) -> Unit,
    anglais: Boolean,
) {
    // On failure only a warning is logged: open state and articles keep their previous values, and
    // the purchases request below still runs.
    TogezerApi.get("/api/shop/catalog", false).onSuccess { json ->
        setOuverte(json.optBoolean("ouverte"))
        val arr = json.optJSONArray("articles")
        // A missing "articles" array gives an empty range, so the list is empty and arr!! is never
        // reached with a null array.
        val list = (0 until (arr?.length() ?: 0)).map { i ->
            val o = arr!!.getJSONObject(i)
            Article(
                id = o.optString("id"),
                // Libellé dans la langue de l'écran, avec repli FR si la traduction manque.
                nom = if (anglais) o.optString("nameEN").ifEmpty { o.optString("name") } else o.optString("name"),
                description = o.optString(if (anglais) "descriptionEN" else "description"),
                prix = o.optInt("price"),
                emoji = o.optString("emoji"),
                stock = if (o.isNull("stock")) null else o.optInt("stock"),
                disponible = o.optBoolean("disponible"),
            )
        }
        setArticles(list)
    }.onFailure { Log.w("Boutique", "catalogue : ${it.message}") }

    // Commandes de l'utilisateur connecté (uid Firebase).
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
    TogezerApi.get("/api/shop/purchases/$uid").onSuccess { json ->
        val arr = json.optJSONArray("purchases")
        // As with the catalog, a missing "purchases" array yields an empty order list.
        val list = (0 until (arr?.length() ?: 0)).map { i ->
            val o = arr!!.getJSONObject(i)
            Commande(
                id = o.optString("id"),
                // Libellé EN avec repli FR.
                nom = if (anglais) o.optString("itemNameEN").ifEmpty { o.optString("itemName") } else o.optString("itemName"),
                emoji = o.optString("emoji").ifEmpty { "🎁" },
                prix = o.optInt("price"),
                statut = o.optString("status"),
                parPoste = o.optString("livraison") == "poste",
                suivi = if (o.isNull("trackingNumber")) null else o.optString("trackingNumber"),
            )
        }
        setCommandes(list)
    }.onFailure { Log.w("Boutique", "commandes : ${it.message}") }

    // Reached after both requests whether each succeeded or failed, and clears the spinner.
    setChargement(false)
}

@Composable
private fun CommandeDialog(article: Article, onFermer: () -> Unit, onCommander: (Boolean, Map<String, String>) -> Unit) {
    // This state lives only while the dialog is in composition. Closing it drops the state, so
    // every new tap starts with hand delivery and empty fields.
    var parPoste by remember { mutableStateOf(false) }
    val adresse = remember {
        mutableStateMapOf("nom" to "", "ligne1" to "", "ligne2" to "", "codePostal" to "", "ville" to "", "pays" to "")
    }
    // Poste → les 4 champs obligatoires doivent être renseignés.
    val adresseComplete = listOf("nom", "ligne1", "codePostal", "ville").all { (adresse[it] ?: "").isNotBlank() }
    // Hand delivery can always be confirmed, while postal delivery needs a complete address. toMap
    // passes a snapshot of the fields, not the live state map.
    AlertDialog(
        onDismissRequest = onFermer,
        confirmButton = {
            Button(
                onClick = { onCommander(parPoste, adresse.toMap()) },
                enabled = !parPoste || adresseComplete,
            ) { Text(stringResource(R.string.boutique_commander, article.prix)) }
        },
        dismissButton = {
            TextButton(onClick = onFermer) { Text(stringResource(R.string.annuler)) }
        },
        title = {
            Text(
                "${article.emoji} ${article.nom}",
                modifier = Modifier.clearAndSetSemantics { contentDescription = article.nom },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = !parPoste, onClick = { parPoste = false },
                        label = { Text(stringResource(R.string.boutique_en_main)) },
                    )
                    FilterChip(
                        selected = parPoste, onClick = { parPoste = true },
                        label = { Text(stringResource(R.string.boutique_poste)) },
                    )
                }
                // Fields are shown only for postal delivery. Switching back to hand delivery keeps
                // the typed values, but commander sends the address only when parPoste is true.
                if (parPoste) {
                    listOf(
                        "nom" to R.string.boutique_nom,
                        "ligne1" to R.string.boutique_adresse,
                        "ligne2" to R.string.boutique_complement,
                        "codePostal" to R.string.boutique_code_postal,
                        "ville" to R.string.boutique_ville,
                        "pays" to R.string.boutique_pays,
                    ).forEach { (cle, res) ->
                        OutlinedTextField(
                            value = adresse[cle] ?: "", onValueChange = { adresse[cle] = it },
                            label = { Text(stringResource(res)) }, singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Text(stringResource(R.string.boutique_adresse_effacee), color = Color.Gray, fontSize = 12.sp)
                }
            }
        },
    )
}

/**
 * POST /api/shop/redeem. Renvoie (succès, message à afficher) ; chaque code
 * d'échec connu (prix_change/solde_insuffisant/shop_closed/rupture) a son message.
 */
internal suspend fun commander(
    article: Article,
    requestId: String,
    parPoste: Boolean,
    adresse: Map<String, String>,
): Pair<Boolean, Int> {
    // The price the user saw is sent along with the order. A server error code of prix_change maps
    // to its own message below.
    val body = JSONObject().apply {
        put("itemId", article.id)
        put("requestId", requestId)
        put("prix", article.prix)
        put("livraison", if (parPoste) "poste" else "main_propre")
        // All six address keys are copied, so the empty optional fields are sent as empty strings.
        if (parPoste) put("adresse", JSONObject(adresse))
    }
    val result = TogezerApi.post("/api/shop/redeem", body)
    return if (result.isSuccess) {
        // On success the message depends only on the delivery mode.
        true to if (parPoste) R.string.boutique_ok_poste else R.string.boutique_ok_main
    } else {
        val err = result.exceptionOrNull()
        // code is null for any error that is not an ApiException, and the log line then reads
        // "reseau".
        val code = (err as? ApiException)?.code
        // The error code is read from the exception message parsed as JSON. For example, a message
        // of {"error":"rupture"} selects the out-of-stock message. A null message, a non-JSON
        // message or a missing "error" key all give "", which selects the generic message.
        val erreur = runCatching { JSONObject(err?.message ?: "").optString("error") }.getOrDefault("")
        Log.w("Boutique", "commande : HTTP ${code ?: "reseau"} $erreur")
        false to when (erreur) {
            "prix_change" -> R.string.boutique_err_prix
            "solde_insuffisant" -> R.string.boutique_err_solde
            "shop_closed" -> R.string.boutique_err_fermee
            "rupture" -> R.string.boutique_err_rupture
            else -> R.string.boutique_err_generique
        }
    }
}
