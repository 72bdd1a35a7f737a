/*
 * main runs AppStart through JUnitCore so that Robolectric's runner builds the Android
 * environment, then exits with 0 only if run succeeded. run probes the backend URL, starts
 * StandIns, launches the package's launcher activity and then loops. In each turn it waits on a
 * queue that a daemon thread fills from standard input, keeping the app alive in 50 ms slices,
 * runs one command, lets the app run for 500 ms and calls show. show prints what changed and
 * writes the PNG, and it records a permission request or a system screen that answer later
 * resolves. hostServices drives the services the app starts, since the shadow application only
 * records those requests.
 */
package com.oblaria.microbus

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import com.oblaria.microbus.stubs.BleAirStub
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app as Robolectric hosts it (not a test). The stand-ins start (the backend
 * only where no other start serves it already), the manifest's launcher activity opens, and each
 * screen's texts are printed and drawn to a PNG. Then lines from standard input act as a user:
 * `click TEXT`, `type TEXT [FIELD-INDEX]`, `wait MS`, `back`, `quit`, and `allow` or `deny` to
 * answer what the system asks (permissions, turning Bluetooth or location on), which this host
 * stands in for. What the app opens outside itself, its toasts and its notifications are printed
 * too. Between lines the app keeps running, hosts the services it starts, and its radio is the
 * air that the starts on this machine share ([BleAirStub]).
 */
fun main() {
    val result = JUnitCore().run(AppStart::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // Exit code 1 when run threw anything uncaught, which includes any exception other than
    // IllegalStateException from a command.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [BleAirStub.Advertiser::class, BleAirStub.Scanner::class])
class AppStart {
    /**
     * A fixed path that every call to show overwrites, taken from the system property
     * microbus.screen.png with a relative default.
     */
    private val png = File(System.getProperty("microbus.screen.png", "target/screen.png")).absoluteFile
    /**
     * lastRequestedPermission keeps returning the same request after it is answered, so this
     * identity marker hides it from then on.
     */
    private var answered: ShadowActivity.PermissionsRequest? = null
    /**
     * The last opened activity whose action is in SYSTEM_ASKS, held until allow or deny answers
     * it; a later one overwrites an earlier one.
     */
    private var systemAsks: Intent? = null
    /**
     * The toast count seen at the last show. When several toasts appear between two shows, only
     * the latest one's text is printed.
     */
    private var toastsShown = 0
    /**
     * One controller per service class name; repeated starts reuse it until a stop destroys and
     * removes it.
     */
    private val services = HashMap<String, ServiceController<Service>>()
    /**
     * Gives every startCommand call a new, rising start id.
     */
    private var startIds = 0
    /**
     * Notification id mapped to "title — text" as printed at the last show, so that only
     * additions, changes and removals are printed.
     */
    private val notified = HashMap<Int, String>()

    @Test
    fun run() {
        val backend = System.getProperty("microbus.backend.url")
        // Any HTTP response counts as a running backend; StandIns then skips its own backend.
        val shared = answers(backend)
        StandIns.start(backend = !shared)
        if (shared) println("---- backend: the one another start serves at $backend")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val controller = Robolectric.buildActivity(activityClass, Intent(launch)).setup()
        val activity = controller.get()
        val screen = Screen(activity)
        // Runs once before the first show, so services started during activity setup already run.
        hostServices()
        show(screen, activity)
        // Read on their own thread, so that the app runs on while the user has not typed yet.
        val lines = LinkedBlockingQueue<String>()
        // A daemon thread, so blocked reading never keeps the JVM alive. END marks the end of
        // input.
        thread(isDaemon = true, name = "start-input") {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(END)
        }
        while (true) {
            print("> ")
            var line = lines.poll()
            // Until a line arrives, the app keeps running in 50 ms slices.
            while (line == null) { run(screen, 50); line = lines.poll() }
            // Compared by identity, so only the END object queued by the reader thread stops the
            // loop, never a typed line.
            if (line === END) break
            val (command, argument) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (command) {
                    "click" -> screen.click(argument)
                    "type" -> argument.split(" ").let { a ->
                        screen.type(a[0], a.getOrNull(1)?.toIntOrNull() ?: 0)
                    }
                    "wait" -> run(screen, argument.toLongOrNull() ?: 1_000)
                    "back" -> (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
                    "allow", "deny" -> answer(controller, command == "allow")
                    "quit" -> break
                    "" -> continue
                    else -> { println("commands: click TEXT | type TEXT [FIELD-INDEX] | wait MS | back | allow | deny | quit"); continue }
                }
            } catch (e: IllegalStateException) {
                println(e.message)
            }
            run(screen, 500)
            show(screen, activity)
        }
    }

    /** Lets the app run for [ms]: its main thread, its frames, and the services it starts or stops. */
    private fun run(screen: Screen, ms: Long) {
        // The do-while settles at least once, even when ms is 0.
        val deadline = System.currentTimeMillis() + ms
        do {
            screen.settle(16)
            hostServices()
        } while (System.currentTimeMillis() < deadline)
    }

    /** Android's part: creates each service the app starts and hands it the start command; destroys those it stops. */
    private fun hostServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the recorded start requests; each one gets a startCommand, and only the first one
        // for a class creates the service.
        generateSequence { app.nextStartedService }.forEach { intent ->
            val name = intent.component?.className ?: return@forEach
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startIds)
        }
        // A stop destroys the controller and forgets it, so the next start creates a new instance.
        generateSequence { app.nextStoppedService }.forEach { intent -> services.remove(intent.component?.className)?.destroy() }
    }

    private fun answers(url: String): Boolean = try {
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 1_000
            readTimeout = 2_000
            responseCode
            disconnect()
        }
        true
    } catch (_: IOException) {
        false
    }

    /** Answers the pending permission request, or the system screen the app opened, as the user would there. */
    private fun answer(controller: ActivityController<out android.app.Activity>, allow: Boolean) {
        val activity = controller.get()
        val request = pendingPermissions(activity)
        // With no open permission request, the command answers the last system screen instead, or
        // fails with the printed message when none is waiting.
        if (request == null) {
            val asks = systemAsks ?: error("the system asks nothing")
            systemAsks = null
            // Allow on the location screen turns location on; allow on either Bluetooth screen
            // enables the adapter; deny changes nothing.
            if (allow && asks.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS) {
                shadowOf(activity.getSystemService(LocationManager::class.java)!!).setLocationEnabled(true)
            } else if (allow) activity.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
            // Pausing and resuming imitates a return from the system screen, which is what
            // triggers RequirementsGate's recheck.
            controller.pause().resume()
            return
        }
        // Marked before the result is delivered, so this request is never offered twice.
        answered = request
        val permissions = request.requestedPermissions
        // The grant or denial is applied to the shadow application first, so a check made inside
        // the result callback already sees it.
        if (allow) shadowOf(activity.application).grantPermissions(*permissions)
        else shadowOf(activity.application).denyPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }

    private fun pendingPermissions(activity: android.app.Activity) =
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }

    private fun show(screen: Screen, activity: android.app.Activity) {
        println("---- ${activity.javaClass.simpleName}")
        screen.texts().forEach { println(it) }
        pendingPermissions(activity)?.let {
            println("---- the system asks for ${it.requestedPermissions.joinToString()}: allow | deny")
        }
        // The queue is drained, so each opened activity is printed once; permission dialogs are
        // left out because pendingPermissions reports them.
        generateSequence { shadowOf(activity.application).nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { opened ->
            val inner = opened.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            println("---- the app opens" + describe(opened) + (inner?.let { " with" + describe(it) } ?: ""))
            if (opened.action in SYSTEM_ASKS) {
                systemAsks = opened
                println("---- the system asks to turn ${if (opened.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS) "location" else "Bluetooth"} on: allow | deny")
            }
        }
        val toasts = shadowOf(activity.application).shownToasts
        // Prints only the newest toast's text, however many toasts arrived.
        if (toasts.size > toastsShown) println("---- toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsShown = toasts.size
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).activeNotifications
            .associate { it.id to it.notification.extras.let { e -> "${e.getCharSequence(Notification.EXTRA_TITLE)} — ${e.getCharSequence(Notification.EXTRA_TEXT)}" } }
        // Prints new and changed notifications, then those that vanished, then replaces the
        // snapshot.
        posted.filter { (id, text) -> notified[id] != text }.values.forEach { println("---- notification: $it") }
        (notified.keys - posted.keys).forEach { println("---- notification gone: ${notified[it]}") }
        notified.clear(); notified.putAll(posted)
        if (activity.isFinishing) println("---- the app has closed (${activity.javaClass.simpleName} finished); quit ends the start")
        val view = activity.window.decorView
        // The size is at least 1 pixel on each side, because creating a bitmap with a zero width
        // or height throws.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- picture: $png")
    }

    /**
     * Joins whichever of the action, type, data, subject and stream are present, each preceded by
     * a space; an intent with none of them yields "".
     */
    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action, intent.type, intent.dataString, intent.getStringExtra(Intent.EXTRA_SUBJECT),
        intent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java),
    ).joinToString(" ", prefix = " ")

    private companion object {
        // A new String instance, so the identity check in run matches only this object.
        val END = String(charArrayOf('\u0000'))
        // The actions that answer treats as system questions: the Bluetooth enable request,
        // Bluetooth settings and location settings.
        val SYSTEM_ASKS = setOf(
            BluetoothAdapter.ACTION_REQUEST_ENABLE, Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        )
    }
}
