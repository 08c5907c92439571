/*
 * Stand-in for the phone and its user (not part of the app): starts the app the way the launcher
 * does, under Robolectric, on a phone-sized screen, with the stand-ins of stubs/, then carries out
 * the steps of a plain text file, one a line, and prints the texts on the screen after each step.
 *   tap TEXT            click the node with that text or content description, in the window on
 *                       top (an open dialog or sheet before the screen behind), scrolled into view
 *   type LABEL = VALUE  enter text in the field with that label or placeholder
 *   back                the back button, to the window on top
 *   wait MS             let MS milliseconds of app time pass
 *   open URI            a VIEW intent, as a link would
 *   push KEY=VALUE ...  a message handed to TogezerFirebaseMessagingService, as the push service would
 *   location LAT,LNG    the phone has a position: location permission granted, the fix handed to
 *                       the app's location requests
 * Toasts and notifications are printed as they come; the camera, when the app opens it, takes a
 * plain picture. At the end it writes a PNG of every window of the app. Run: see README ("Start the app").
 */
package stubs.driver

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.net.Uri
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import fr.fendaro.togezer.features.location.LocationManager
import fr.fendaro.togezer.features.plans.ReglesApparition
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
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import stubs.backend.DocumentsPartages
import stubs.micro.MicroStandIn
import stubs.photos.PhotosStandIn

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
    // The phone has seen the welcome tour already (it shows once, on the first start; StartTest asks for it again).
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("togezer", Context.MODE_PRIVATE)
        .edit().putBoolean("visite_accueil_vue", true).commit()
    // Likewise TGZ's appearance at the start is already decided (StartTest asks for it again).
    ReglesApparition.arbitrageFait = true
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
@Config(qualifiers = "fr-rFR-w411dp-h891dp", shadows = [ToastHorsDuFil::class, MicroStandIn::class])
class AppDriver {

    @get:Rule val rule = launcherRule()

    @Test
    fun run() {
        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: emptyList()
        // The phone's photo library, where the app saves an Instax print or a story image.
        PhotosStandIn.installer(ApplicationProvider.getApplicationContext())
        rule.waitForIdle()
        show("start")
        for (raw in steps) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val (cmd, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (cmd) {
                "tap" -> tap(arg)
                "type" -> {
                    val (label, value) = arg.split('=', limit = 2).map { it.trim() }
                    val field = hasSetTextAction() and (hasText(label) or hasAnyDescendant(hasText(label)))
                    if (rule.onAllNodes(field).fetchSemanticsNodes().isEmpty()) println("!! no field \"$label\"")
                    else rule.onAllNodes(field)[0].performTextReplacement(value)
                }
                "back" -> back()
                "wait" -> rule.mainClock.advanceTimeBy(arg.toLong())
                "open" -> rule.activityRule.scenario.onActivity { deliverIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(arg))) }
                "push" -> {
                    val data = Regex("""(\w+)=(.*?)(?=\s+\w+=|$)""").findAll(arg).associate { it.groupValues[1] to it.groupValues[2] }
                    val service = Robolectric.setupService(TogezerFirebaseMessagingService::class.java)
                    service.onMessageReceived(RemoteMessage.Builder("togezer@push").setData(data).build())
                }
                "location" -> location(arg)
                else -> println("!! unknown step: $line")
            }
            rule.waitForIdle()
            answerCamera()
            show(line)
        }
        rule.activityRule.scenario.onActivity {
            val views = windows()
            val screen = views.first()
            val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (v in views) {
                val params = v.layoutParams as? WindowManager.LayoutParams
                if (v !== screen && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(android.graphics.Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                }
                val at = IntArray(2).also { v.getLocationOnScreen(it) }
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                v.draw(canvas)
                canvas.restore()
            }
            val file = File(System.getProperty("shot") ?: "target/app-screen.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== picture of the screen: $file")
        }
    }

    /** The app's windows as the window manager stacks them, the activity's first, the one on top last. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
    }

    private fun tap(text: String) {
        val matcher = hasText(text) or hasContentDescription(text)
        val nodes = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes()
        if (nodes.isEmpty()) { println("!! nothing shows \"$text\""); return }
        val stack = windows()
        val level = nodes.map { n -> stack.indexOf((n.root as? View)?.rootView) }
        val i = level.indices.maxBy { level[it] }
        if (level[i] < stack.size - 1) println("   (\"$text\" lies under an open window)")
        rule.onAllNodes(matcher, useUnmergedTree = true)[i].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Back goes to the window on top: a dialog, a sheet or a menu closes before the screen behind goes back. */
    private fun back() {
        val top = windows().last()
        rule.activityRule.scenario.onActivity { a ->
            if (top === a.window.decorView) a.onBackPressedDispatcher.onBackPressed()
            else {
                top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
        }
    }

    /** The phone gets a fix: location allowed (answering a pending request), then the fix goes to the app's location requests. */
    private fun location(arg: String) {
        val (lat, lng) = arg.split(',').map { it.trim().toDouble() }
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Shadows.shadowOf(app).grantPermissions(*permissions)
        rule.activityRule.scenario.onActivity { a ->
            Shadows.shadowOf(a).lastRequestedPermission?.takeIf { r -> r.requestedPermissions.any { it in permissions } }?.let { r ->
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
            }
        }
        rule.waitForIdle()
        val fix = Location("fused").apply { latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis() }
        rule.activityRule.scenario.onActivity {
            val m = LocationManager.shared
            val callback = LocationManager::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }.get(m) as? LocationCallback
            if (callback != null) callback.onLocationResult(LocationResult.create(listOf(fix)))
            else LocationManager::class.java.getDeclaredMethod("handleLocationUpdate", Location::class.java).apply { isAccessible = true }.invoke(m, fix)
        }
    }

    /** The camera the app opens takes a plain picture, as the tests' camera does. */
    private fun answerCamera() {
        rule.activityRule.scenario.onActivity { a ->
            generateSequence { Shadows.shadowOf(a).nextStartedActivityForResult }.forEach { r ->
                if (r.intent.action != MediaStore.ACTION_IMAGE_CAPTURE) { println("   started: ${r.intent}"); return@forEach }
                val picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                val output = @Suppress("DEPRECATION") r.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
                output?.let { a.contentResolver.openOutputStream(it)?.use { o -> picture.compress(Bitmap.CompressFormat.JPEG, 90, o) } }
                Shadows.shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
                println("   camera: a picture is taken")
            }
        }
        rule.waitForIdle()
    }

    private var toastsSeen = 0

    private fun show(step: String) {
        println("== after: $step")
        println(rule.screenTexts().joinToString(" | "))
        val nm = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        Shadows.shadowOf(nm).allNotifications.forEach { n ->
            println("   notification: ${n.extras.getCharSequence("android.title")} — ${n.extras.getCharSequence("android.text")}")
        }
        val toasts = Shadows.shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).shownToasts
        toasts.drop(toastsSeen).forEach { t: Toast ->
            val text = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(Shadow.extract<ShadowToast>(t))
            println("   toast: $text")
        }
        toastsSeen = toasts.size
    }
}
