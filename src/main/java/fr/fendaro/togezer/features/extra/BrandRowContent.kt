/*
 * Draws one brand row in Compose: an optional logo, the brand name, its value range with currency
 * and, only on the selected row, a button that calls issueBrand. brandItemBody builds a
 * BrandRowContent from its arguments and invokes it at once, so the class only holds one
 * composition's inputs. The issuing, error and issued-code states are MutableState objects from
 * the caller. The row reads issuingState to disable its button and passes all three states on to
 * issueBrand.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.CoroutineScope

private class BrandRowContent(
    private val brand: TilloBrand,
    private val isSel: Boolean,
    private val scope: CoroutineScope,
    private val issuingState: MutableState<Boolean>,
    private val errorMsgState: MutableState<String?>,
    private val issuedCodeState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Centring everything vertically lines up the 48 dp logo, the two text lines and the
        // button.
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Without a logo URL, both the image and its spacer are skipped, so the text starts at
            // the row's padding.
            if (brand.logoUrl != null) {
                AsyncImage(
                    model                = brand.logoUrl,
                    contentDescription   = brand.name,
                    contentScale         = ContentScale.Fit,
                    modifier             = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)),
                )
                Spacer(Modifier.width(12.dp))
            }
            // Weight 1f gives the text column all the width left over, which pushes the button to
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(brand.name, color = OnBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // toInt drops any fraction, so a range of 5.0 to 100.0 EUR reads 5–100 EUR.
                Text(
                    "${brand.minValue.toInt()}–${brand.maxValue.toInt()} ${brand.currency}",
                    color = OnSurfaceMuted.copy(alpha = 0.5f), fontSize = 12.sp
                )
            }
            if (isSel) {
                // The request always uses the brand's minimum value. The button is disabled while
                // issuingState is true, so a second tap cannot start another request.
                Button(
                    onClick   = { issueBrand(scope, issuingState, errorMsgState, issuedCodeState, brand, brand.minValue) },
                    enabled   = !issuingState.value,
                    shape     = RoundedCornerShape(10.dp),
                    colors    = ButtonDefaults.buttonColors(containerColor = TogezerMint),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Text(if (issuingState.value) "⏳" else "Obtenir", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Le corps d'une carte de marque (logo, nom, fourchette ; « Obtenir » sur la marque choisie). */
@Composable
internal fun brandItemBody(
    brand: TilloBrand,
    isSel: Boolean,
    scope: CoroutineScope,
    issuingState: MutableState<Boolean>,
    errorMsgState: MutableState<String?>,
    issuedCodeState: MutableState<CodeTillo?>,
) = BrandRowContent(brand, isSel, scope, issuingState, errorMsgState, issuedCodeState)()
