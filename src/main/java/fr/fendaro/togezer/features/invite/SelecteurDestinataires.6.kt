package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch

@Composable
internal fun RangeeBandes(modele: SelecteurDestinatairesModele) {
    val scope = rememberCoroutineScope()
    val uid = remember { FirebaseAuth.getInstance().currentUser?.uid }
    var bandes by remember { mutableStateOf(emptyList<BandesDestinataires.Bande>()) }
    var selected by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // Keyed on the uid so the list is re-read if the signed-in user changes; with no user the list
    // stays empty and nothing is drawn.
    LaunchedEffect(uid) {
        if (uid != null) bandes = BandesDestinataires.lireBandes(uid)
    }

    // Returns before the Column, so no header, chips or error text appear until at least one group
    // has loaded.
    if (bandes.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp)
            .testTag("SelecteurDestinataires.row.bandes"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.selecteur_bandes_ajouter),
                color = OnSurfaceMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            )
            bandes.forEach { bande ->
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.08f))
                        .clickable(enabled = selected == null) {
                            selected = bande.id
                            // Clears the previous failure so an old message is not shown beside a
                            // new attempt.
                            errorMessage = null
                            // The coroutine is tied to this composable; leaving the screen cancels
                            // it, and the finally block still resets the selection.
                            scope.launch {
                                try {
                                    val result = BandesDestinataires
                                        .peuplerDepuisBande(bande.id, uid)
                                    // Members are added one by one, so adding stops at the first
                                    // member that throws, and the ones before it remain added.
                                    result.preSelection.forEach { modele.ajouter(it) }
                                } catch (_: Exception) {
                                    errorMessage = context.getString(R.string.selecteur_bandes_error)
                                } finally {
                                    // Runs on success, failure and cancellation alike, so the
                                    // chips never stay disabled.
                                    selected = null
                                }
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .testTag("SelecteurDestinataires.btn.bande.${bande.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner replaces the emoji only on the chip being loaded; its name text
                    // stays in place.
                    if (selected == bande.id) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            color = TogezerMint,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            bande.emoji,
                            modifier = Modifier.clearAndSetSemantics { },
                            fontSize = 12.sp,
                        )
                    }
                    Spacer(Modifier.width(5.dp))
                    Text(
                        bande.nom,
                        color = if (selected != null && selected != bande.id) OnBackground.copy(alpha = 0.5f) else OnBackground,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    )
                }
            }
        }
        // Copied into a local so the smart cast to non-null works on the delegated state.
        val err = errorMessage
        if (err != null) {
            Text(err, modifier = Modifier.padding(top = 4.dp), color = OnSurfaceMuted, fontSize = 11.sp)
        }
    }
}
