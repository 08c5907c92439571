/*
 * Lets the signed-in user pick one of the groups they belong to, shown as a horizontal row of
 * emoji circles with names. ChoixDeBande loads the groups once from the Firestore "groups"
 * collection whose memberUIDs contains the current uid, maps each document to a BandeChoisie and
 * keeps the list in local state. The selection is not stored here: the caller passes the current
 * choice in choisie and receives taps and any preselection through onChoix.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerCyan
import kotlinx.coroutines.tasks.await

// Accent de sélection, comme celui du partage de présence (features/serendipity).
private val Accent = TogezerCyan

/**
 * Liste horizontale des bandes de l'utilisateur courant.
 *
 * `preselection` : si elle correspond à l'id d'une bande chargée, cette bande
 * est sélectionnée d'office au chargement.
 */
@Composable
fun ChoixDeBande(
  choisie: BandeChoisie?,
  preselection: String? = null,
  onChoix: (BandeChoisie?) -> Unit,
) {
  // Three states: null while the query runs, an empty list when there is no user, no group or a
  // failed query, otherwise the loaded groups.
  val bandes = remember { mutableStateOf<List<BandeChoisie>?>(null) } // null = chargement
  // Keyed on Unit, so this runs once when the composable enters composition and uses the
  // preselection and onChoix values of that first run.
  LaunchedEffect(Unit) {
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    if (uid == null) {
      bandes.value = emptyList()
      return@LaunchedEffect
    }
    // Any failure of the query yields an empty list. After loading, the group whose id equals
    // preselection, if any, is passed to onChoix; a null preselection matches nothing.
    bandes.value = runCatching {
      FirebaseFirestore.getInstance()
        .collection("groups")
        .whereArrayContains("memberUIDs", uid)
        .get()
        .await()
        .documents
        .map { doc ->
          val membres = (doc.get("memberUIDs") as? List<*>)?.filterIsInstance<String>()?.filter { it != uid }
          // membres keeps only String entries and drops the current user. A missing name becomes
          // empty text, and a missing emoji falls back to the default.
          BandeChoisie(
            id = doc.id,
            nom = doc.getString("name").orEmpty(),
            emoji = doc.getString("emoji") ?: "👥",
            membres = membres.orEmpty(),
          )
        }
    }.getOrDefault(emptyList())
    // Présélection de la bande dont l'id correspond.
    bandes.value?.firstOrNull { it.id == preselection }?.let(onChoix)
  }

  Column(modifier = Modifier.fillMaxWidth()) {
    Text(
      stringResource(R.string.choix_bande_titre),
      color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
      modifier = Modifier.padding(bottom = 8.dp),
    )
    val liste = bandes.value
    // The message appears only once loading has finished with no group. While loading, the row
    // below is drawn with zero items.
    if (liste != null && liste.isEmpty()) {
      Text(
        stringResource(R.string.choix_bande_aucune),
        color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp,
      )
    } else {
      LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(liste.orEmpty()) { b ->
          val selected = choisie?.id == b.id
          // A tap always reports the group, even if it is already selected. Highlighting follows
          // choisie by id only.
          Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.width(76.dp).clickable { onChoix(b) },
          ) {
            // A selected group gets a 2 dp accent border, and the others a 1 dp translucent white
            // one.
            Box(
              modifier = Modifier.size(50.dp).clip(CircleShape)
                .background(Color.White.copy(alpha = 0.18f))
                .border(if (selected) 2.dp else 1.dp, if (selected) Accent else Color.White.copy(alpha = 0.5f), CircleShape),
              contentAlignment = Alignment.Center,
            ) { Text(b.emoji, fontSize = 22.sp) }
            // The name is cut to one line, and its semantics are cleared.
            Text(
              b.nom,
              color = Color.White, fontSize = 11.sp, maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
              modifier = Modifier.padding(top = 4.dp).clearAndSetSemantics { },
            )
          }
        }
      }
    }
  }
}
