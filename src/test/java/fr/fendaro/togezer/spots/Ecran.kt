/*
 * Shared helpers for the Compose UI tests of this package. Extension functions on the Compose test
 * rule wait for a text, tap a text, sign an account in, and answer the activities the app starts
 * for a result. Further helpers build a picked photo and read back the last photo saved into the
 * phone's gallery. Every wait goes through waitUntil rather than sleeping, so a screen that never
 * comes fails after the timeout, and attendre reports the texts on screen when it does.
 */
package fr.fendaro.togezer.spots

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.MainActivity
import fr.fendaro.togezer.Tab
import org.robolectric.Shadows.shadowOf
import java.io.File
import stubs.photos.PhotosStandIn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import stubs.driver.screenTexts

/** Waits for a text that contains [texte]; when it doesn't come, the failure lists what is on screen. */
internal fun AndroidComposeTestRule<*, *>.attendre(texte: String) = try {
    // Matches by substring in the unmerged tree, so a text inside a longer label or a merged node
    // is still found; the wait lasts up to 10 seconds.
    waitUntil(10_000) { onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { throw AssertionError("« $texte » absent; à l'écran : ${screenTexts()}", e) }

/** Creates the account [email], signs it in and waits for [attendu] (the shell's Potes tab); returns its uid. */
internal fun AndroidComposeTestRule<*, *>.connecter(email: String, attendu: String = Tab.Potes.label): String {
    // The returned task isn't awaited; waiting for the Potes tab label is what shows the sign-in
    // has gone through, so currentUser is set when it is read below.
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123")
    attendre(attendu)
    return FirebaseAuth.getInstance().currentUser!!.uid
}

/** Taps the first text that contains [texte], scrolled into view where it can be. */
internal fun AndroidComposeTestRule<*, *>.toucher(texte: String) {
    attendre(texte)
    // performScrollTo throws on a node outside a scrollable container, so that failure is
    // swallowed and the click still happens on the first match.
    onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}

/** Answers the next activity the app starts for a result with [action] (camera, photo picker), as the phone would. */
internal fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.repondre(action: String, resultat: Intent) {
    var demande: Intent? = null
    waitUntil(10_000) {
        // Drains the shadow's queue of activities started for a result until one has the wanted
        // action; the ones read past it are taken off the queue and not answered.
        activityRule.scenario.onActivity { a -> generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { it.intent.action == action }?.let { demande = it.intent } }
        demande != null
    }
    // Delivers RESULT_OK with resultat to the request found, as the launched activity would on
    // returning.
    activityRule.scenario.onActivity { a -> shadowOf(a).receiveResult(demande, Activity.RESULT_OK, resultat) }
}

/** A small JPEG in the phone's files, as the photo picker hands it back. */
internal fun photoDuTelephone(ctx: Context): Intent =
    Intent().setData(Uri.fromFile(File(ctx.cacheDir, "photo-choisie.jpg").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) } }))

/** The phone's photo library (MediaStore stand-in), put in place before the app saves into it. */
internal fun galerieDuTelephone(ctx: Context): PhotosStandIn = PhotosStandIn.installer(ctx)

/** The image of the last photo saved into [photos], and its MediaStore values. */
internal fun dernierePhoto(photos: PhotosStandIn): Pair<ByteArray, android.content.ContentValues>? =
    photos.lignes.entries.lastOrNull()?.let { (id, v) -> photos.fichier(id).readBytes() to v }

/** Whether [octets] start with the PNG signature. */
internal fun estUnPng(octets: ByteArray) = octets.size > 8 && octets[0] == 0x89.toByte() && String(octets, 1, 3) == "PNG"
