package com.oblaria.microbus

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app as Robolectric hosts it (not a test). The stand-ins start, the manifest's
 * launcher activity opens, and each screen's texts are printed and drawn to a PNG. Then lines from
 * standard input act as a user: `click TEXT`, `type TEXT [FIELD-INDEX]`, `wait MS`, `quit`.
 */
fun main() {
    val result = JUnitCore().run(AppStart::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val png = File(System.getProperty("microbus.screen.png", "target/screen.png")).absoluteFile

    @Test
    fun run() {
        StandIns.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
        val screen = Screen(activity)
        show(screen, activity)
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            val line = input.readLine()?.trim() ?: break
            val (command, argument) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (command) {
                    "click" -> screen.click(argument)
                    "type" -> argument.split(" ").let { a ->
                        screen.type(a[0], a.getOrNull(1)?.toIntOrNull() ?: 0)
                    }
                    "wait" -> screen.settle(argument.toLongOrNull() ?: 1_000)
                    "quit" -> break
                    "" -> continue
                    else -> { println("commands: click TEXT | type TEXT [FIELD-INDEX] | wait MS | quit"); continue }
                }
            } catch (e: IllegalStateException) {
                println(e.message)
            }
            show(screen.settle(500), activity)
        }
    }

    private fun show(screen: Screen, activity: android.app.Activity) {
        println("---- ${activity.javaClass.simpleName}")
        screen.texts().forEach { println(it) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- picture: $png")
    }
}
