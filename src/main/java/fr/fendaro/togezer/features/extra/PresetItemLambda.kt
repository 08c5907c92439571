package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.components.compose

internal class PresetItemLambda(
    private val items: List<FunPollPreset>,
    private val promptState: MutableState<String>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Rows have no selected state; a tap only copies the preset's prompt into the prompt state.
     */
    private val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val preset = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { promptState.value = preset.prompt },
            shape = RoundedCornerShape(10.dp),
            color = Color.White.copy(alpha = 0.04f),
        ) {
            Text("${preset.format.emoji} ${preset.format.label}")
        }
    }

    /**
     * Forwards the lazy list's call to the composable body, on the lazy list's composer.
     */
    override operator fun invoke(
      scope: LazyItemScope,
      index: Int,
      composer: Composer,
      changed: Int,
    ) {
        // The runtime's composable lambda is not a plain Function4: it is called from a composable body.
        composer.compose { itemContent(scope, index) }
    }
}
