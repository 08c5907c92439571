/*
 * Holds fixed composable lambdas for the shared list screen: add, close and delete icons, an
 * empty-list message and an input placeholder. Each is a val created once, so every use gets the
 * same lambda instance instead of a new one per recomposition.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerViolet

// Stateless composable lambdas shared by SharedListScreen.
object `ComposableSingletons$SharedListScreenKt` {

    /**
     * The label comes from a string resource, so it follows the device locale.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add), tint = TogezerViolet)
    }

    /**
     * The LazyItemScope receiver means this lambda can only run as the content of a lazy list
     * item.
     */
    internal val listeVideLabel: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(40.dp),
            contentAlignment = Alignment.Center
        ) {
            // This literal is hard-coded, unlike the icon labels, so it stays the same in every
            // locale.
            Text("La liste est vide — ajoute le premier élément !", color = OnSurfaceMuted, fontSize = 13.sp)
        }
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close), tint = OnSurfaceMuted)
    }

    /**
     * The text is drawn at 40% opacity of the muted colour.
     */
    internal val ajouterUnElementPlaceholder: @Composable () -> Unit = {
        Text("Ajouter un élément…", color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 14.sp)
    }

    /**
     * Fixed at 16dp and 30% opacity, so it is smaller and fainter than the other icons, which keep
     * their default size.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete), modifier = Modifier.size(16.dp), tint = OnSurfaceMuted.copy(alpha = 0.3f))
    }
}
