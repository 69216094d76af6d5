package com.obvaro.printer.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.obvaro.printer.Bus
import com.obvaro.printer.stubs.PosServerStub
import com.obvaro.printer.stubs.PrinterStub
import com.obvaro.printer.ui.MainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in Robolectric as Android starts it (App, then the manifest's launcher
 * activity), with the POS server and network printer stand-ins on localhost. It does the host's
 * part only: it shows the window as target/start.png and passes on what a person does, read as
 * lines from standard input: `type <view id> <text>`, `click <view id>`, `back`, `shot`, `quit`.
 */
fun main() {
    val result = JUnitCore.runClasses(Host::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host {
    @Test
    fun run() {
        val server = PosServerStub(File("stubs/shop.json").readText()).start()
        val printer = PrinterStub().start()
        println("POS server:  ${server.url}")
        println("Device token: ${server.token}")
        println("Printer:     127.0.0.1:${printer.port}")
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var shown = 0
        fun idle() {
            // The app's coroutines hop between IO threads and the main looper.
            repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40)); Thread.sleep(40) }
            Bus.log.value.drop(shown).forEach { println("log: $it") }
            shown = Bus.log.value.size
        }
        fun shot() {
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("window: target/start.png")
        }
        fun view(name: String): View? =
            activity.findViewById(activity.resources.getIdentifier(name, "id", activity.packageName))
        idle()
        shot()
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            val words = line.split(" ", limit = 3)
            when (words[0]) {
                "type" -> (view(words[1]) as? TextView)?.text = words.getOrElse(2) { "" }
                "click" -> view(words[1])?.performClick()
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "shot" -> shot()
                "quit" -> break
                else -> println("commands: type <id> <text>, click <id>, back, shot, quit")
            }
            idle()
        }
        println("Printer received ${printer.received().size} bytes")
        server.stop()
        printer.stop()
    }
}
