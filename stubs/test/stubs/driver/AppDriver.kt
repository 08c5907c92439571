/*
 * Stand-in for the phone and its user (not part of the app): starts the app the way the launcher
 * does, under Robolectric, with the stand-ins of stubs/, then carries out the steps of a plain text
 * file, one a line, and prints the texts on the screen after each step.
 *   tap TEXT            click the node with that text or content description
 *   type LABEL = VALUE  enter text in the field with that label or placeholder
 *   back                the back button
 *   wait MS             let MS milliseconds of app time pass
 *   open URI            a VIEW intent, as a link would
 *   push KEY=VALUE ...  a message handed to TogezerFirebaseMessagingService, as the push service would
 * At the end it writes a PNG of the window. Run: see README ("Start the app").
 */
package stubs.driver

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import fr.fendaro.togezer.MainActivity
import fr.fendaro.togezer.push.TogezerFirebaseMessagingService
import fr.fendaro.togezer.util.EmulateurDebug
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub
import stubs.backend.DocumentsPartages

/** The launcher's intent for this app, as the home screen sends it. */
fun launcherIntent(): Intent {
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    return ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
}

/** A Compose test rule whose activity is started by [launcherIntent], with the backend stand-in running. */
fun launcherRule(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    BackendStub.documents = DocumentsPartages
    // The phone starts the app's content providers with its process; Robolectric does not, so the
    // one the manifest declares (Firebase's, which starts FirebaseApp) is started here.
    if (FirebaseApp.getApps(ApplicationProvider.getApplicationContext()).isEmpty()) {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "fr.fendaro.togezer.firebaseinitprovider")
    }
    System.setProperty("togezer.backend", BackendStub.start())
    // The application started before this rule (Robolectric makes it first): it is told the address too.
    EmulateurDebug.backend = BackendStub.start()
    return AndroidComposeTestRule(ActivityScenarioRule(launcherIntent())) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }
}

/** Hands [intent] to the running activity as the system does for a singleTop activity (onNewIntent). */
fun deliverIntent(activity: Activity, intent: Intent) {
    val started = activity.intent
    Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
        .apply { isAccessible = true }.invoke(activity, intent)
    // ActivityScenario tells its activity by the intent that started it: keep that one in place.
    activity.intent = started
}

/** Every text and content description on the screen, windows and dialogs included, in order. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
        n.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR")
class AppDriver {

    @get:Rule val rule = launcherRule()

    @Test
    fun run() {
        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: emptyList()
        rule.waitForIdle()
        show("start")
        for (raw in steps) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val (cmd, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (cmd) {
                "tap" -> rule.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true)
                    .fetchSemanticsNodes().firstOrNull()
                    ?.let { rule.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true)[0].performClick() }
                    ?: println("!! nothing shows \"$arg\"")
                "type" -> {
                    val (label, value) = arg.split('=', limit = 2).map { it.trim() }
                    val field = hasSetTextAction() and (hasText(label) or hasAnyDescendant(hasText(label)))
                    if (rule.onAllNodes(field).fetchSemanticsNodes().isEmpty()) println("!! no field \"$label\"")
                    else rule.onAllNodes(field)[0].performTextReplacement(value)
                }
                "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> rule.mainClock.advanceTimeBy(arg.toLong())
                "open" -> rule.activityRule.scenario.onActivity { deliverIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(arg))) }
                "push" -> {
                    val data = Regex("""(\w+)=(.*?)(?=\s+\w+=|$)""").findAll(arg).associate { it.groupValues[1] to it.groupValues[2] }
                    val service = Robolectric.setupService(TogezerFirebaseMessagingService::class.java)
                    service.onMessageReceived(RemoteMessage.Builder("togezer@push").setData(data).build())
                }
                else -> println("!! unknown step: $line")
            }
            rule.waitForIdle()
            show(line)
        }
        rule.activityRule.scenario.onActivity { a ->
            val view = a.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(System.getProperty("shot") ?: "target/app-screen.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== picture of the screen: $file")
        }
    }

    private fun show(step: String) {
        println("== after: $step")
        println(rule.screenTexts().joinToString(" | "))
        val nm = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        Shadows.shadowOf(nm).allNotifications.forEach { n ->
            println("   notification: ${n.extras.getCharSequence("android.title")} — ${n.extras.getCharSequence("android.text")}")
        }
    }
}
