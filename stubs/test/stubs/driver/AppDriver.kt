/*
 * Stand-in for the phone and its user (not part of the app): starts the app the way the launcher
 * does, under Robolectric, on a phone-sized screen, with the stand-ins of stubs/, then carries out
 * the steps of a plain text file, one a line, and prints the texts on the screen after each step.
 *   tap TEXT            click the node with that text or content description, in the window on
 *                       top (an open dialog or sheet before the screen behind), scrolled into view,
 *                       a lazy list scrolled until it shows it, else a text that holds TEXT;
 *                       `tap TEXT #N` the N-th of them; a text with no click of its own (a switch's
 *                       label) clicks the switch on its line; a button with no words is named
 *                       [its test tag] or [◯], as printed after a step
 *   hold TEXT           a long press on it (found as tap finds it)
 *   type LABEL = VALUE  enter text in the field with that label or placeholder, in the window on top;
 *                       {sms} in VALUE is the last code the Auth stand-in sent by SMS
 *   pick VALUE          the open platform date picker takes YYYY-MM-DD (the time picker HH:MM), then OK
 *   allow               "Allow" on the open permission prompt (any other step refuses it)
 *   back                the back button, to the window on top
 *   wait MS             let MS milliseconds of app time pass (each step ends when the app's pending work
 *                       has come back and the screen stays still)
 *   open URI            a VIEW intent, as a link would; URI may be the start of a link the screen shows
 *   notification TEXT   tap the notification whose title or text holds TEXT
 *   push KEY=VALUE ...  a message handed to TogezerFirebaseMessagingService, as the push service would
 *   location LAT,LNG    the phone has a position: location permission granted, the fix handed to
 *                       the app's location requests and to the fused provider's last/current location
 *   restart             the app is closed and started again from the launcher, its data kept (as in a
 *                       new process, TGZ's appearance at the start is decided again, no screen asked for)
 *   days N              N days pass: the dates kept in Firestore go N days back (the phone's clock can't move)
 *   admin PATH F=V ...  fields written into the Firestore document PATH as the console would (merged;
 *                       true/false and numbers as such, "quoted" or other values as text)
 * The screen is 320 dp wide, as the tests that open a dialog with a text field: wider, such a dialog
 * never lets Compose idle under Robolectric (issue #8460). The phone has the geocoder, location, photo
 * library and address book stand-ins of stubs/; the photo picker hands back a small picture.
 * Toasts and notifications are printed as they come; the camera, when the app opens it, takes a
 * plain picture. At the end it writes a PNG of every window of the app. Run: see README ("Start the app").
 */
package stubs.driver

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fr.fendaro.togezer.spots.photoDuTelephone
import com.google.firebase.Timestamp
import java.time.Duration
import java.util.Date
import java.util.TreeMap
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.contacts.CarnetAppareil
import stubs.geocodage.GeocodeurStandIn
import stubs.position.PositionStandIn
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
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
    // On the platform, an app's setIntent call inside onNewIntent changes what getIntent returns
    // afterwards; here the intent put back after the call undoes any such change.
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
    }
    // Every node the rule finds, in its order: a walk down from each root's children misses a dialog's lazy list.
    onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w320dp-h891dp", shadows = [ToastHorsDuFil::class, MicroStandIn::class, GeocodeurStandIn::class, PositionStandIn::class])
class AppDriver {

    @get:Rule val rule = launcherRule()

    /** The running app; [restart] starts a new one. */
    private lateinit var app: ActivityScenario<MainActivity>

    @Test
    fun run() {
        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: emptyList()
        app = rule.activityRule.scenario
        // The phone's photo library, where the app saves an Instax print or a story image.
        PhotosStandIn.installer(ApplicationProvider.getApplicationContext())
        // Its address book.
        CarnetAppareil.installer()
        CarnetAppareil.contacts += listOf(
            CarnetAppareil.Contact("c-1", "Nina", "Perez", listOf("+33612345678"), listOf("nina.perez@example.org")),
            CarnetAppareil.Contact("c-2", "Hugo", "Bernard", listOf("+33698765432")),
            CarnetAppareil.Contact("c-3", "Camille", "Roux", emails = listOf("camille.roux@example.org")),
        )
        answerActivities()
        show("start")
        for (raw in steps) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val (cmd, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // A prompt left open is refused by the next step, as a tap beside the system dialog would.
            if (cmd != "allow" && cmd != "location" && prompt != null) { answerPrompt(false); settle(); println("   (permission prompt refused)") }
            when (cmd) {
                "tap" -> tap(arg)
                "hold" -> find(arg)?.let { (m, i) -> rule.onAllNodes(m, useUnmergedTree = true)[i].performTouchInput { longClick() } }
                "type" -> {
                    val (label, value) = arg.split('=', limit = 2).map { it.trim() }
                    // The field gets the whole VALUE at once, replacing what it held, where a
                    // keyboard would type at the cursor and add to the existing text.
                    find(label, hasSetTextAction() and (hasText(label) or hasAnyDescendant(hasText(label))))?.let { (m, i) ->
                        rule.onAllNodes(m, useUnmergedTree = true)[i].performTextReplacement(value.replace("{sms}", smsCode()))
                    }
                }
                "pick" -> pick(arg)
                "allow" -> answerPrompt(true)
                "back" -> back()
                "wait" -> {
                    rule.mainClock.advanceTimeBy(arg.toLong())
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg.toLong()))
                }
                "open" -> {
                    val link = rule.screenTexts().flatMap { it.split(Regex("\\s+")) }.firstOrNull { it.startsWith(arg) } ?: arg
                    if (link != arg) println("   opens $link")
                    // On a phone a VIEW intent goes through the system's intent resolution and may
                    // start another activity; here it is always handed to the running activity's
                    // onNewIntent, whatever its URI.
                    app.onActivity { deliverIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
                }
                "notification" -> {
                    val nm = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
                    val n = Shadows.shadowOf(nm).allNotifications.firstOrNull { n ->
                        listOf("android.title", "android.text").any { n.extras.getCharSequence(it)?.contains(arg) == true }
                    }
                    // Tapping a real notification fires its PendingIntent, which may target a
                    // broadcast or a service, and an auto-cancel notification goes away; here the
                    // saved intent always goes to the activity's onNewIntent, and the notification
                    // stays listed.
                    val intent = n?.contentIntent?.let { Shadows.shadowOf(it).savedIntent }
                    if (intent == null) println("!! no notification \"$arg\"") else app.onActivity { deliverIntent(it, intent) }
                }
                "push" -> {
                    val service = Robolectric.setupService(TogezerFirebaseMessagingService::class.java)
                    service.onMessageReceived(RemoteMessage.Builder("togezer@push").setData(fields(arg)).build())
                }
                "location" -> location(arg)
                "restart" -> {
                    // Unlike a new process, the app's other static state and singletons stay as
                    // they were; only what is reset below starts afresh.
                    app.close()
                    // A new process: TGZ's appearance at the start is decided again, no screen is asked for.
                    ReglesApparition.arbitrageFait = false
                    OuverturesDemandees.oublier(); OuverturesDemandees.bandeFermee()
                    app = ActivityScenario.launch(launcherIntent())
                }
                "admin" -> {
                    val (path, rest) = arg.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    val values = fields(rest).mapValues { (_, v) ->
                        if (v.length > 1 && v.startsWith('"') && v.endsWith('"')) v.substring(1, v.length - 1)
                        else v.toBooleanStrictOrNull() ?: v.toLongOrNull() ?: v.toDoubleOrNull() ?: v
                    }
                    FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).set(values, SetOptions.merge())
                }
                "days" -> days(arg.toLong())
                else -> println("!! unknown step: $line")
            }
            settle()
            answerActivities()
            show(line)
        }
        // Unlike a phone's screenshot, only the app's own windows are drawn, with no status or
        // navigation bar; dimming comes from each dimming window's dimAmount, painted over
        // everything drawn before it.
        app.onActivity {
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

    /** A button with no words of its own: its name is its test tag, or ◯, in brackets; null for other nodes. */
    private fun wordless(n: SemanticsNode): String? {
        fun words(n: SemanticsNode): Boolean = !n.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() ||
            !n.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty() || n.children.any(::words)
        return if (SemanticsActions.OnClick in n.config && !words(n)) "[${n.config.getOrNull(SemanticsProperties.TestTag) ?: "◯"}]" else null
    }

    /**
     * The node that shows [text] (`TEXT #N`: the N-th), or that [matcher] finds, in the window on top, a lazy
     * list scrolled until it shows it: its matcher and its index among the unmerged nodes that matcher finds.
     */
    private fun find(text: String, matcher0: SemanticsMatcher? = null): Pair<SemanticsMatcher, Int>? {
        val (label, rank) = Regex("(.*) #(\\d+)").matchEntire(text)?.destructured?.let { (l, r) -> l to r.toInt() } ?: (text to 1)
        var matcher = matcher0 ?: (hasText(label) or hasContentDescription(label) or SemanticsMatcher("named $label") { wordless(it) == label })
        fun nodes() = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes()
        if (nodes().isEmpty()) {
            val lists = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex))
            val top = windows().last()
            for ((k, l) in lists.fetchSemanticsNodes().withIndex()) if (nodes().isEmpty() && (l.root as? View)?.rootView === top) runCatching { lists[k].performScrollToNode(matcher) }
        }
        // Else a longer text that holds it (a date and its hour, a count).
        if (nodes().isEmpty() && matcher0 == null) matcher = hasText(label, substring = true)
        val nodes = nodes()
        if (nodes.isEmpty()) { println("!! nothing shows \"$label\""); return null }
        val stack = windows()
        val level = nodes.map { n -> stack.indexOf((n.root as? View)?.rootView) }
        val onTop = nodes.indices.filter { level[it] == level.max() }
        // A real touch lands on the window on top; here a node found only beneath an open window
        // is still used, and the only sign of it is this printed note.
        if (level.max() < stack.size - 1) println("   (\"$label\" lies under an open window)")
        return onTop.getOrNull(rank - 1)?.let { matcher to it } ?: run { println("!! \"$label\" shows ${onTop.size} times"); null }
    }

    private fun tap(text: String) {
        val (matcher, i) = find(text) ?: return
        val node = rule.onAllNodes(matcher, useUnmergedTree = true)[i].apply { runCatching { performScrollTo() } }
        val n = node.fetchSemanticsNode()
        // A real touch on a label with no click handler in its ancestry does nothing; here the
        // toggle in the same root with the smallest vertical gap to the label is clicked instead,
        // provided that gap is no more than the label's height.
        if (generateSequence(n) { it.parent }.none { SemanticsActions.OnClick in it.config }) {
            // A label with no click of its own: the switch (or box) on its line is what the user touches.
            val toggles = rule.onAllNodes(isToggleable(), useUnmergedTree = true)
            fun gap(t: SemanticsNode) = maxOf(0f, t.boundsInRoot.top - n.boundsInRoot.bottom, n.boundsInRoot.top - t.boundsInRoot.bottom)
            val line = toggles.fetchSemanticsNodes().withIndex().filter { (_, t) -> t.root === n.root && gap(t) <= n.boundsInRoot.height }
                .minByOrNull { (_, t) -> gap(t) }
            if (line != null) { toggles[line.index].performClick(); return }
        }
        node.performClick()
    }

    /** The open platform date picker takes YYYY-MM-DD, the time picker HH:MM, then OK. */
    private fun pick(value: String) {
        val d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val parts = value.split('-', ':').map { it.trim().toInt() }
        when (d) {
            is DatePickerDialog -> d.updateDate(parts[0], parts[1] - 1, parts[2])
            is TimePickerDialog -> d.updateTime(parts[0], parts[1])
            else -> { println("!! no date or time picker is open"); return }
        }
        (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** The permissions a prompt asks for, in its intent and in its answer. */
    private val PROMPT_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    /** The permission prompt on screen: the intent the app started, until it is answered. */
    private var prompt: Intent? = null

    /** The user answers the permission prompt, "Allow" ([granted]) or not; the app is told. */
    private fun answerPrompt(granted: Boolean) {
        val asked = prompt ?: return
        prompt = null
        val names = asked.getStringArrayExtra(PROMPT_NAMES) ?: emptyArray()
        if (granted) Shadows.shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(*names)
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        app.onActivity { a -> Shadows.shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
            Intent().putExtra(PROMPT_NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)) }
    }

    /** Back goes to the window on top: a dialog, a sheet or a menu closes before the screen behind goes back. */
    private fun back() {
        val top = windows().last()
        app.onActivity { a ->
            if (top === a.window.decorView) a.onBackPressedDispatcher.onBackPressed()
            else {
                top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
        }
    }

    /** The phone gets a fix: location allowed (answering a pending request), then the fix goes to the app's location requests. */
    private fun location(arg: String) {
        // Unlike a phone, where the user answers a prompt, both location permissions are granted
        // at once, and the fix goes straight into LocationManager's callback (or to
        // handleLocationUpdate when no callback is set), not through a provider's request.
        val (lat, lng) = arg.split(',').map { it.trim().toDouble() }
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Shadows.shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(*permissions)
        if (prompt?.getStringArrayExtra(PROMPT_NAMES)?.any { it in permissions } == true) answerPrompt(true)
        rule.waitForIdle()
        val fix = Location("fused").apply { latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis() }
        PositionStandIn.position = fix
        app.onActivity {
            val m = LocationManager.shared
            val callback = LocationManager::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }.get(m) as? LocationCallback
            if (callback != null) callback.onLocationResult(LocationResult.create(listOf(fix)))
            else LocationManager::class.java.getDeclaredMethod("handleLocationUpdate", Location::class.java).apply { isAccessible = true }.invoke(m, fix)
        }
    }

    /** The camera the app opens takes a plain picture, as the tests' camera does; the photo picker hands back a picture of the phone. */
    private fun answerActivities() {
        // Other activities the app starts are only printed and never answer, where on a phone they
        // would open and could return a result.
        app.onActivity { a ->
            generateSequence { Shadows.shadowOf(a).nextStartedActivityForResult }.forEach { r ->
                when (r.intent.action) {
                    MediaStore.ACTION_IMAGE_CAPTURE -> {
                        // The camera answers at once, with no preview or shutter as on a phone: an
                        // 8×8 blank picture is written to EXTRA_OUTPUT when one is given and is
                        // also returned as the "data" extra.
                        val picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                        val output = @Suppress("DEPRECATION") r.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
                        output?.let { a.contentResolver.openOutputStream(it)?.use { o -> picture.compress(Bitmap.CompressFormat.JPEG, 90, o) } }
                        Shadows.shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
                        println("   camera: a picture is taken")
                    }
                    Intent.ACTION_GET_CONTENT -> {
                        // The picker answers at once with photoDuTelephone's result and shows no
                        // choice, as a real picker would.
                        Shadows.shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, photoDuTelephone(a))
                        println("   photo picker: a picture of the phone is chosen")
                    }
                    "android.content.pm.action.REQUEST_PERMISSIONS" -> prompt = r.intent
                    else -> println("   started: ${r.intent}")
                }
            }
        }
        settle()
    }

    /** Lets the app's pending work (the backend's and Firestore's answers) come back: until the screen stays still a moment. */
    private fun settle() {
        var last: List<String>? = null
        var still = 0
        repeat(100) {
            rule.waitForIdle()
            val now = rule.screenTexts()
            if (now == last) { if (++still == 3) return } else { still = 0; last = now }
            Thread.sleep(50)
        }
    }

    /**
     * N days pass. The phone's clock can't move under the JVM, so what was kept moves instead: every date
     * in the Firestore stand-in (Timestamps and Dates, in maps and lists too) goes [n] days back, and the
     * app's listeners get the documents again.
     */
    @Suppress("UNCHECKED_CAST")
    private fun days(n: Long) {
        fun back(v: Any?): Any? = when (v) {
            is Timestamp -> Timestamp(v.seconds - n * 86_400, v.nanoseconds)
            is Date -> Date(v.time - n * 86_400_000)
            is Map<*, *> -> v.mapValues { back(it.value) }
            is List<*> -> v.map(::back)
            else -> v
        }
        val db = FirebaseFirestore.getInstance()
        fun field(name: String) = FirebaseFirestore::class.java.getDeclaredField(name).apply { isAccessible = true }.get(db)
        synchronized(field("lock")) {
            (field("collections") as Map<String, TreeMap<String, Map<String, Any?>>>).values.forEach { docs -> docs.replaceAll { _, d -> back(d) as Map<String, Any?> } }
            // Its listeners are told, as after a write.
            (field("watches") as List<Any>).toList().forEach { w -> w.javaClass.getDeclaredMethod("check").apply { isAccessible = true }.invoke(w) }
        }
    }

    /** KEY=VALUE pairs, a value running up to the next KEY=. */
    private fun fields(arg: String) = Regex("""(\w+)=(.*?)(?=\s+\w+=|$)""").findAll(arg).associate { it.groupValues[1] to it.groupValues[2] }

    /** The last SMS code the Auth stand-in sent (it writes it to the log). */
    private fun smsCode() = ShadowLog.getLogsForTag("FirebaseAuthStandIn").mapNotNull { Regex(""": (\d+) is your verification code""").find(it.msg)?.groupValues?.get(1) }.lastOrNull() ?: ""

    private var toastsSeen = 0

    private fun show(step: String) {
        println("== after: $step")
        println(rule.screenTexts().joinToString(" | "))
        val wordless = rule.onAllNodes(SemanticsMatcher("wordless") { wordless(it) != null }, useUnmergedTree = true).fetchSemanticsNodes().mapNotNull(::wordless)
        if (wordless.isNotEmpty()) println("   buttons without words: ${wordless.joinToString(" ")}")
        prompt?.let { println("   permission prompt: ${it.getStringArrayExtra(PROMPT_NAMES)?.joinToString()} (allow)") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && (it is DatePickerDialog || it is TimePickerDialog) }?.let { println("   ${it.javaClass.simpleName} open (pick)") }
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
