/*
 * Shows a lock screen whose single button unlocks either by checking a stored PIN or by asking the
 * system to confirm the device credential. The system route is chosen by API level: a credential
 * confirmation activity before Android 10, otherwise a biometric prompt that also accepts the
 * device credential. Every route that succeeds ends in the same onUnlock callback.
 */
package fr.fendaro.togezer.features.security

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import fr.fendaro.togezer.features.extra.PinLockManager
import fr.fendaro.togezer.ui.theme.Error
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Verrou de l'app (préférence `togezer.security` / `app_lock_enabled`) : l'écran déverrouille
 * par le verrou du téléphone (biométrie ou code). Un téléphone sans verrou configuré n'a rien
 * à demander : le bouton déverrouille directement. Avec un code PIN défini (PinLockManager),
 * l'écran demande ce code à la place.
 */
@Composable
fun AppLockScreen(onUnlock: () -> Unit) {
    val context = LocalContext.current
    // Remembered without a key, so enabling or removing the PIN while this screen is shown takes
    // effect only when the screen is composed anew.
    val avecPin = remember { PinLockManager.isPinEnabled(context) }
    var pin by remember { mutableStateOf("") }
    var refuse by remember { mutableStateOf(false) }
    // Only RESULT_OK unlocks, so backing out of the confirmation screen leaves the lock in place.
    val confirmer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) onUnlock()
    }
    Column(
        modifier = Modifier.fillMaxSize().background(BackgroundDark).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = TogezerMint, modifier = Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text("Togezer", color = OnBackground, fontSize = 24.sp)
        Spacer(Modifier.height(32.dp))
        if (avecPin) {
            // Any edit clears the refusal message, so the error only describes the last submitted
            // code.
            OutlinedTextField(pin, { pin = it; refuse = false }, label = { Text("Code PIN") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            if (refuse) Text("Code PIN incorrect", color = Error)
            Spacer(Modifier.height(16.dp))
        }
        Button(
            onClick = { if (!avecPin) deverrouiller(context, onUnlock) { confirmer.launch(it) } else if (PinLockManager.verifyPin(context, pin)) onUnlock() else refuse = true },
            colors = ButtonDefaults.buttonColors(containerColor = TogezerMint),
            content = ComposableSingletonsAppLockScreenKt.deverrouillerLabel,
        )
    }
}

private fun deverrouiller(context: Context, onUnlock: () -> Unit, confirmer: (Intent) -> Unit) {
    val keyguard = context.getSystemService(KeyguardManager::class.java)
    // A missing keyguard service counts the same as an unsecured phone, and the screen unlocks at
    // once.
    if (keyguard?.isDeviceSecure != true) {
        onUnlock()
        return
    }
    // Avant Android 10, le prompt ne propose pas le code du téléphone : son écran de confirmation le demande.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        @Suppress("DEPRECATION")
        keyguard.createConfirmDeviceCredentialIntent("Togezer", null)?.let(confirmer) ?: onUnlock()
        return
    }
    val builder = BiometricPrompt.Builder(context)
        .setTitle("Togezer")
    // From Android 11, the allowed authenticators are set explicitly to weak biometrics or the
    // device credential, while Android 10 only has the older flag. Allowing the device credential
    // also means the builder needs no negative button.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
    } else {
        @Suppress("DEPRECATION")
        builder.setDeviceCredentialAllowed(true)
    }
    // The cancellation signal is not kept, so nothing here can dismiss the prompt. The main
    // executor delivers the callback on the main thread.
    builder.build()
        .authenticate(CancellationSignal(), context.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            // Only success is handled. An error or a cancel leaves the lock screen as it is, and
            // the user taps the button again.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlock()
        })
}
