/*
 * Builds the sign-in and sign-up screen, layering a column of form fields and sign-in buttons over
 * an animated particle backdrop. All form values live in local Compose state. Submit and provider
 * clicks launch coroutines that hand `loading` and `error` to the sign-in helpers; the helpers
 * write to them, and the screen redraws the button labels and the error text. `mode` switches the
 * form between login and sign-up. The phone flow runs in two steps: `verificationId` is null until
 * a code has been sent, and once set it replaces the number field with a code field.
 */
package fr.fendaro.togezer.auth

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import fr.fendaro.togezer.R
import fr.fendaro.togezer.i18n.LanguePreference.activite
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.launch

/** Écran de connexion et d'inscription : email + mot de passe, Google, Apple, LinkedIn, téléphone, invité. */
@Composable
fun AuthScreen(modeInitial: AuthMode) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `remember` has no key here, so a later change to `modeInitial` from the caller does not
    // reset the mode after the first composition.
    var mode by remember { mutableStateOf(modeInitial) }
    val inscription = mode == AuthMode.Onboarding
    var email by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var prenom by remember { mutableStateOf("") }
    var nom by remember { mutableStateOf("") }
    var telephone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // This is null while the user is entering a phone number; the `onCodeSent` callback fills it,
    // and that switches the phone section to code entry.
    var verificationId by remember { mutableStateOf<String?>(null) }
    // These are kept as `MutableState` objects rather than delegated vars so they can be passed to
    // the suspend helpers, which set them while the request runs.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // `matchParentSize` sizes the particle canvas to the Box without letting it take part in the
    // Box's own measurement, so the column alone decides the layout.
    Box(Modifier.fillMaxSize().background(BackgroundDark)) {
    FondParticules(Modifier.matchParentSize())
    Column(
        modifier = Modifier.fillMaxSize().imePadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Togezer", color = TogezerMint, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(12.dp))
        // First and last name only appear when signing up; their values stay in state when the
        // user toggles modes.
        if (inscription) {
            Champ(prenom, { prenom = it }, stringResource(R.string.auth_prenom))
            Champ(nom, { nom = it }, stringResource(R.string.auth_nom))
        }
        Champ(email, { email = it }, stringResource(R.string.auth_email), KeyboardType.Email)
        Champ(pw, { pw = it }, stringResource(R.string.password), KeyboardType.Password, secret = true)
        error.value?.let { Text(it, color = Error, fontSize = 13.sp, textAlign = TextAlign.Center) }
        // `isNotBlank` means fields holding only spaces keep the button disabled, and `loading`
        // blocks a second submit while one is running.
        Button(
            onClick = { scope.launch { emailSubmitUi(inscription, email, pw, prenom, nom, loading, error) } },
            enabled = !loading.value && email.isNotBlank() && pw.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TogezerMint, contentColor = Color.Black),
        ) {
            Text(
                when {
                    loading.value -> stringResource(if (inscription) R.string.signing_up else R.string.signing_in)
                    inscription -> stringResource(R.string.guest_gate_creer_mon_compte)
                    else -> stringResource(R.string.auth_se_connecter)
                },
                fontWeight = FontWeight.Bold,
            )
        }
        if (!inscription) {
            // Reset uses whatever is currently typed in the email field, so it stays disabled
            // until that field holds something.
            TextButton(onClick = { scope.launch { sendResetUi(email, context, error) } }, enabled = email.isNotBlank()) {
                Text(stringResource(R.string.forgot_password), color = OnSurfaceMuted)
            }
        }
        // Toggling clears the error but keeps every typed value.
        TextButton(onClick = { mode = if (inscription) AuthMode.Login else AuthMode.Onboarding; error.value = null }) {
            Text(stringResource(if (inscription) R.string.auth_deja_un_compte else R.string.auth_creer_un_compte), color = OnBackground)
        }
        Text(stringResource(R.string.auth_ou), color = OnSurfaceMuted)
        // All provider buttons are disabled while `loading` is true, so only one sign-in runs at a
        // time.
        Fournisseur(stringResource(R.string.continue_with_google), !loading.value) {
            scope.launch { signInWithGoogleUi(context, loading, error) }
        }
        Fournisseur(stringResource(R.string.auth_continuer_avec_apple), !loading.value) {
            scope.launch { signInWithAppleUi(context, loading, error) }
        }
        Fournisseur(stringResource(R.string.auth_continuer_avec_linkedin), !loading.value) {
            // LinkedIn is handled inline: `loading` is reset after the call returns whether it
            // succeeded or failed, and a failure shows its message.
            scope.launch {
                loading.value = true
                error.value = null
                AuthManager.signInWithLinkedIn(context).onFailure { error.value = it.message }
                loading.value = false
            }
        }
        // Téléphone : le code reçu par SMS valide la connexion.
        if (verificationId == null) {
            Champ(telephone, { telephone = it }, stringResource(R.string.auth_telephone), KeyboardType.Phone)
            Fournisseur(stringResource(R.string.auth_recevoir_code_sms), telephone.isNotBlank() && !loading.value) {
                // Phone verification needs an Activity; if the context resolves to none, the click
                // does nothing.
                val activity = context.activite() ?: return@Fournisseur
                error.value = null
                // An auto-verified credential signs in directly with no typed code. `onCodeSent`
                // stores the id, which recomposes into the code step. `loading` is not set during
                // this request.
                val callbacks = PhoneOtpCallbacks(
                    onAutoVerified = { cred -> scope.launch { AuthManager.signInWithPhone(cred).onFailure { error.value = it.message } } },
                    onError = { error.value = it },
                    onCodeSent = { verificationId = it },
                )
                // The number is trimmed before sending, and Firebase waits up to 60 seconds for
                // the SMS.
                PhoneAuthProvider.verifyPhoneNumber(
                    PhoneAuthOptions.newBuilder(AuthManager.auth)
                        .setPhoneNumber(telephone.trim())
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(activity)
                        .setCallbacks(callbacks)
                        .build()
                )
            }
        } else {
            Champ(code, { code = it }, stringResource(R.string.auth_code_recu_sms), KeyboardType.NumberPassword)
            Fournisseur(stringResource(R.string.auth_valider_code), code.isNotBlank() && !loading.value) {
                scope.launch {
                    loading.value = true
                    // The lambda reads `verificationId` at click time; it is non-null whenever
                    // this branch is composed, because the branch only shows once the id is set.
                    AuthManager.signInWithPhone(PhoneAuthProvider.getCredential(verificationId!!, code.trim()))
                        .onFailure { error.value = it.message }
                    loading.value = false
                }
            }
        }
        // The guest path needs no field values and ignores `loading`.
        TextButton(onClick = { AuthManager.continueAsGuest() }) {
            Text(stringResource(R.string.guest_chemin_invite), color = OnSurfaceMuted)
        }
    }
    }
}

/** Fond animé : des particules qui montent lentement, chacune à sa vitesse, et reviennent par le bas. */
@Composable
private fun FondParticules(modifier: Modifier) {
    // Forty particles are drawn once and kept by `remember`, so their positions and random traits
    // survive recompositions.
    val particules = remember {
        List(40) { Particle(Random.nextFloat(), Random.nextFloat(), 1f + 3f * Random.nextFloat(), 0.2f + Random.nextFloat(), 0.05f + 0.3f * Random.nextFloat()) }
    }
    val t = rememberInfiniteTransition(label = "particules")
        .animateFloat(0f, 1f, infiniteRepeatable(tween(30_000, easing = LinearEasing)), label = "t")
    Canvas(modifier) {
        // The y position wraps into [0, 1): with y 0.1, speed 0.5 and t 0.6, 0.1 − 0.3 = −0.2, and
        // (−0.2 % 1 + 1) % 1 = 0.8, so a particle that rises past the top comes back near the
        // bottom.
        particules.forEach { p ->
            val y = ((p.y - t.value * p.speed) % 1f + 1f) % 1f
            // x and y are fractions of the canvas, and the radius is in dp, converted to pixels
            // for the current density.
            drawCircle(TogezerMint.copy(alpha = p.alpha), p.r.dp.toPx(), Offset(p.x * size.width, y * size.height))
        }
    }
}

/**
 * A full-width, single-line field. `clavier` only picks the keyboard layout and does not validate
 * the text; `secret` masks the shown characters, while the state keeps the real text.
 */
@Composable
private fun Champ(
    valeur: String,
    changer: (String) -> Unit,
    libelle: String,
    clavier: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = valeur,
        onValueChange = changer,
        label = { Text(libelle) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = clavier),
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * A full-width outlined button used for every alternative sign-in path; `actif` carries each
 * caller's own enable rule.
 */
@Composable
private fun Fournisseur(texte: String, actif: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = actif, modifier = Modifier.fillMaxWidth().height(48.dp)) {
        Text(texte, color = OnBackground)
    }
}
